/*
 * BrowserActivity subclass whose only change is getCustomTab returning true.
 */
package com.privarix.app.roles.browser;

public final class CustomTabActivity extends BrowserActivity {
    public static final int $stable = 0;
    private final boolean customTab = true;

    @Override // com.privarix.app.roles.browser.BrowserActivity
    public boolean getCustomTab() {
        return this.customTab;
    }
}
