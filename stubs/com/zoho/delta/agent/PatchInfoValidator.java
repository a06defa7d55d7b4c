/* Stand-in for the patch agent's hook: it hands every received patch list to the validator. */
package com.zoho.delta.agent;

import java.util.List;

public interface PatchInfoValidator {

    /** Returns the patches to apply. */
    List<PatchInfo> getValidPatches(List<PatchInfo> patchInfo);
}
