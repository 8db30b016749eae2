/*
 * Defers a Lightning step for a code and text on a reader service: either handling a reply or
 * sending a query, depending on which constructor built the instance.
 */
package com.bralavan.screenreader.service;

final public class LightningRunnable implements Runnable {
    public final int code;
    public final String text;
    public final ReaderService service;
    public final int which;

    /**
     * Parameter order alone picks the branch: (int, String, service) sets which 0 for the reply
     * handler, while (service, String, int) sets which 1 for the query.
     */
    public LightningRunnable(int code, String text,  ReaderService service) {
        which = 0;
        this.code = code;
        this.text = text;
        this.service = service;
    }
    public LightningRunnable(ReaderService service, String text, int code) {
        which = 1;
        this.service = service;
        this.text = text;
        this.code = code;
    }
    @Override  public void run   () {
        switch (which) {
            case 0:         Lightning.handleReply(code, text, service); break;
            default: Lightning.queryGemini(code, text, service); break;
        }
    }
}
