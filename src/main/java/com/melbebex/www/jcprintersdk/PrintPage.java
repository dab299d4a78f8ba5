/*
 * Tracks how many copies of one page were requested and how many are still to print. consumeOne
 * and setProgress change remain, and getPrinted and isDone are derived from it. Equality uses
 * pageIndex and quantity, while the hash uses pageIndex alone, so equal pages always share a hash.
 */
package com.melbebex.www.jcprintersdk;

public class PrintPage {
    public final int pageIndex;
    public int quantity;
    public int remain;
    public float scale;
    public byte[] payload;
    public Object owner;

    public PrintPage(int pageIndex, Object owner, int quantity) {
        this.payload = null;
        this.pageIndex = pageIndex;
        this.owner = owner;
        this.quantity = quantity;
        this.remain = quantity;
    }

    /**
     * Clamped at zero, so calling this on a finished page keeps remain at 0.
     */
    public void consumeOne() {
        remain -= 1;
        remain = Math.max(0, remain);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof PrintPage)) {
            return false;
        }
        return ((obj instanceof PrintPage) &&
                ((PrintPage)obj).pageIndex == pageIndex &&
                ((PrintPage)obj).quantity == quantity);
    }

    /**
     * Not clamped: quantity 3 with printed 5 leaves remain at -2, so isDone is true and getPrinted
     * returns 5.
     */
    public void setProgress(int printed) {
        remain = quantity - printed;
        SdkLog.debug(PrintPage.class.getSimpleName(), "setQuantityProgress", "remain:" + remain);
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPrinted() {
        return quantity - remain;
    }

    public boolean isDone() {
        return remain <= 0;
    }

    @Override
    public int hashCode() {
        return pageIndex;
    }

    @Override
    public String toString() {
        return "pageIndex: "+pageIndex+",quantity: "+quantity+",remain: "+remain;
    }
}
