/*
 * Holds four command parts, for settings, page, bitmap and query, and hands them out through
 * getters. The S and T listener setters accept a value and drop it. CommandSetBinder fills one
 * command set: setCallback must be called before setInstructionType, because the writer is created
 * from the callback at that moment. getCommandSet then refuses to return until both are set. Each
 * setInstructionType call overwrites all four parts of the same PrinterCommandSet object, so any
 * holder of that object sees the new parts.
 */
package com.melbebex.www.jcprintersdk;

import com.snbc.sdk.barcode.enumeration.InstructionType;

/**
 * 打印指令集，由A、B、C、D四部分指令实现组成，S、T两部监听器不做处理。
 */
public class PrinterCommandSet {

    /**
     * All parts stay null until a binder sets them.
     */
    public PrinterSettingsSender partA = null;
    public PageSender partB = null;
    public BitmapSender partC = null;
    public PrinterQuery partD = null;

    public PrinterCommandSet() {

    }


    /**
     * The getters are named differently from the setters: getLabelConfig returns part A,
     * getLabelControl part B, getLabelEdit part C and getQuery part D.
     */
    public PrinterSettingsSender getLabelConfig() {
        return this.partA;
    }

    /**
     * 设置A部指令集实现
     */
    public void setPartA(PrinterSettingsSender partA) {
        this.partA = partA;
    }

    public PageSender getLabelControl() {
        return this.partB;
    }

    /**
     * 设置B部指令集实现
     */
    public void setPartB(PageSender partB) {
        this.partB = partB;
    }

    public BitmapSender getLabelEdit() {
        return this.partC;
    }

    /**
     * 设置C部指令集实现
     */
    public void setPartC(BitmapSender partC) {
        this.partC = partC;
    }

    public PrinterQuery getQuery() {
        return this.partD;
    }

    /**
     * 设置D部指令集实现
     */
    public void setPartD(PrinterQuery partD) {
        this.partD = partD;
    }

    /**
     * S部监听器，不做处理
     */
    public void setListenerS(PrinterMarker listenerS) {
    }

    /**
     * T部监听器，不做处理
     */
    public void setListenerT(ListenerT listenerT) {
    }

    @Override
    public void finalize() {
    }


    /**
     * 指令集的绑定器
     * 通过指定回调接口与协议类型，获取对应的指令集。
     */
    public static class CommandSetBinder {
        /**
         * Read only inside setInstructionType, so changing it afterwards does not rebind the parts
         * already built.
         */
        public CallbackHandler callback;
        public InstructionType instructionType = null;
        /**
         * One command set per binder, reused and overwritten by each setInstructionType call.
         */
        public PrinterCommandSet commandSet = new PrinterCommandSet();

        /**
         * @return 绑定好的指令集；回调或指令类型未设置时抛出IllegalArgumentException
         */
        public PrinterCommandSet getCommandSet() {
            // Both checks throw IllegalArgumentException with no message, so the caller cannot
            // tell which setting is missing.
            if (callback==null) throw new IllegalArgumentException();
            if (instructionType==null) throw new IllegalArgumentException();
            return this.commandSet;
        }

        public void setCallback(CallbackHandler callback) {
            this.callback = callback;
        }

        public void setInstructionType(InstructionType instructionType) {
            // The type is stored first, so a null type is kept even though the switch below then
            // throws NullPointerException, leaving the earlier parts in place.
            this.instructionType = instructionType;
            PrinterSettingsSender partA = null;
            PageSender partB = null;
            BitmapSender partC = null;
            PrinterMarker listenerS= null;
            ListenerT listenerT= null;
            PrinterQuery partD = null;
            // Each case builds all six parts from one writer, so every part is bound to that same
            // writer instance.
            // Only the BPLZ and BPLC writers exist; any other type binds no parts, like a type
            // with no case.
            switch (instructionType) {
                case BPLZ: {
                    BplzCommandWriter writer = BplzCommandWriter.create(this.callback);
                    partA= writer.new SettingsCommands();
                    partB= writer.new PrintCommands();
                    partC= writer.new GraphicCommands();
                    listenerS= writer.new ReservedCommandsA();
                    listenerT= writer.new ReservedCommandsB();
                    partD= writer.new PrintMethodQuery();
                    break;
                }
                case BPLC:{
                    BplcCommandBuilder writer = BplcCommandBuilder.create(this.callback);
                    partA= writer.new ToneAndModeWriter();
                    partB= writer.new FormWriter();
                    partC= writer.new GraphicsWriter();
                    listenerS= writer.new UnusedWriter();
                    listenerT= writer.new UnusedReader();
                    partD= writer.new PrintMethodReader();
                    break;
                }
            }
            // The parts are stored even when null, so binding an unmatched type clears parts bound
            // earlier.
            this.commandSet.setPartA(partA);
            this.commandSet.setPartB(partB);
            this.commandSet.setPartC(partC);
            this.commandSet.setListenerS(listenerS);
            this.commandSet.setListenerT(listenerT);
            this.commandSet.setPartD(partD);
        }
    }

}
