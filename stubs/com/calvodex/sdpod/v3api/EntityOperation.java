/* Stand-in for the server API's entity operations. */
package com.calvodex.sdpod.v3api;

public enum EntityOperation {
    GET
}
