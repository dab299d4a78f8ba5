package com.melbebex.www.jcprintersdk;

public class DefaultPrintTask extends HighVersionPrinter {
    public static volatile DefaultPrintTask instance7 = null;

    /**
     * Lazily creates one shared instance. The class lock guards the first creation.
     */
    public static DefaultPrintTask getInstance7() {
        if (instance7 == null) {
            synchronized (DefaultPrintTask.class) {
                if (instance7 == null) {
                    instance7 = new DefaultPrintTask();
                }
            }
        }
        return instance7;
    }

}
