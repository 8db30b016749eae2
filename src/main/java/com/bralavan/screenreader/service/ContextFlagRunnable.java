/*
 * Carries a context and a boolean flag to one of three setters chosen by which: the double-tap
 * flag, the listening state, or a browser download UI state.
 */
package com.bralavan.screenreader.service;

final public class ContextFlagRunnable implements Runnable {
    public final int   which;
    public final android.content.ContextWrapper context;
    public final boolean flag;
    /**
     * The service constructor takes which from the caller, and only 0 and 1 fit, because the
     * default branch casts context to the browser activity.
     */
    public ContextFlagRunnable(ReaderService   context, int which,  boolean flag) {    this.which = which;    this.context = context;    this.flag = flag;                    }
    @Override  public void run   () {
        switch (which) {
            case 0:         ItemActions.setDoubleTapFlag((ReaderService) context, flag);    break;
            case 1: Lightning.setListening((com.bralavan.screenreader.service.ReaderService) context, flag);    break;

            default: com.privarix.app.roles.browser.BrowserActivity$dlUi$1.applyState(flag, (com.privarix.app.roles.browser.BrowserActivity) context);
        }
    }
    
    /**
     * The browser constructor fixes which to 2, so run takes the default branch, which expects
     * exactly this activity type.
     */
    public ContextFlagRunnable(boolean flag1 , com.privarix.app.roles.browser.BrowserActivity context) {
        this.which = 2;
        this.flag = flag1;
        this.context = context;
    }

}
