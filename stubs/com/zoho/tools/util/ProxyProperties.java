/* Stand-in for the patch agent's proxy settings: the address and port it connects through. */
package com.zoho.tools.util;

public class ProxyProperties {

    private String proxyAddress;
    private String proxyPort;

    public String getProxyAddress() {
        return proxyAddress;
    }

    public void setProxyAddress(String proxyAddress) {
        this.proxyAddress = proxyAddress;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }
}
