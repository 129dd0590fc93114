/*
 * Wraps a deferred call as an x5.a_2 whose invoke() result is the forwarded method's return value;
 * kind decides how target is cast.
 */
package com.brivotix.app;

public final class AccessibilityValueAction implements x5.a_2 {

    public final int kind;

    public final Object target;

    public AccessibilityValueAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        // Kind 0 needs target to be a SidePlusAccessibilityService; any other kind casts it to
        // x5.a_2, so a mismatched target throws ClassCastException.
        switch (kind) {
            case 0: return SidePlusAccessibilityService.applySnippetSuggestionOrHide((SidePlusAccessibilityService) target);
            default: return SidebarOverlayService.invokeAction((x5.a_2) target);
        }
    }
}
