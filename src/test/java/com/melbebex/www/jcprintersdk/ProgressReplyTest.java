/*
 * Tests how print tasks poll for progress, wait for copies and cancel, using an in-memory Link
 * that answers each written frame according to its type byte. A reply can be a whole frame,
 * several frames back to back, or the head of a frame with its rest missing. This lets the tests
 * reach parse paths that a well-behaved printer never triggers. printing() puts a task straight
 * into the printing state with one page of one copy. replies() scripts the successive progress
 * answers and accepts every other command.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melbebex.www.jcprintersdk.callback.NeedDataCallBack;
import com.melbebex.www.jcprintersdk.data.DataGenerator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntFunction;

/**
 * The print tasks' progress waits and cancels on the printer's replies, including replies a
 * stand-in printer never sends: a frame cut off at the end of a reply, or cut off by the next one.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgressReplyTest {

    /**
     * Each frame's type byte sits at index 2, after the two-byte head, so the progress command's
     * type is read from there. Link compares every written frame's type against this value.
     */
    private static final int PROGRESS = PrinterConstants.PROGRESS_QUERY_COMMAND[2] & 0xFF;

    private final ErrorRecorder callback = new ErrorRecorder();
    private final List<Integer> errors = callback.errors;

    /**
     * The printer's end of a link: each frame written to {@link #out} is answered on {@link #in}
     * with what {@code answer} gives for the frame's type (nothing for null).
     */
    private static final class Link {
        final AtomicInteger polls = new AtomicInteger();
        private final IntFunction<byte[]> answer;
        /**
         * Holds bytes that have been answered but not yet read. Replies are appended at the end
         * and reads take from the front, all under the Link's monitor, because the task may write
         * and read on different threads.
         */
        private byte[] unread = new byte[0];

        Link(IntFunction<byte[]> answer) {
            this.answer = answer;
        }

        final InputStream in = new InputStream() {
            @Override
            public int available() {
                synchronized (Link.this) {
                    return unread.length;
                }
            }

            @Override
            public int read() {
                byte[] one = new byte[1];
                // Single-byte reads go through the array read so that both share one cursor. When
                // nothing is queued it returns -1 instead of blocking.
                return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
            }

            @Override
            public int read(byte[] b, int off, int len) {
                synchronized (Link.this) {
                    int n = Math.min(len, unread.length);
                    System.arraycopy(unread, 0, b, off, n);
                    // Keeps only the unread remainder, so a reply longer than len is handed out
                    // over several calls, in order.
                    unread = Arrays.copyOfRange(unread, n, unread.length);
                    return n;
                }
            }
        };

        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) {
            }

            @Override
            public void write(byte[] b, int off, int len) {
                // Treats each write call as one whole frame starting at off. Counting progress
                // polls lets a test wait until the task has polled at least once.
                int type = b[off + 2] & 0xFF;
                if (type == PROGRESS) {
                    polls.incrementAndGet();
                }
                byte[] reply = answer.apply(type);
                if (reply != null) {
                    synchronized (Link.this) {
                        unread = concat(unread, reply);
                    }
                }
            }
        };
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** The accepting reply [01] to a command of the given type. */
    private static byte[] ok(int type) {
        // The reply's type is the command's type plus 0x10; for example, a command of type 0x20 is
        // answered with type 0x30.
        return DataGenerator.buildFrame((byte) (type + 0x10), (byte) 1);
    }

    /** A progress frame: copies printed in the job, status 1, 1000 rows free, no error. */
    private static byte[] progress(int copies) {
        // The copy count is split big-endian over two bytes: 300 copies give 0x01 then 0x2C. The
        // bytes 0x03 and 0xE8 make the 1000 free rows.
        return DataGenerator.buildFrame((byte) 0xB3, (byte) (copies >> 8), (byte) copies, (byte) 1, (byte) 0,
                (byte) 0x03, (byte) 0xE8, (byte) 0, (byte) 0, (byte) 0);
    }

    /** A page notice, then the head of a progress frame whose rest has not come. */
    private static byte[] progressCutOff() {
        // The four trailing bytes begin a frame and then stop. A parser must keep them, rather
        // than fail, until a later reply arrives.
        return concat(DataGenerator.buildFrame((byte) 0xE0, (byte) 0, (byte) 1), new byte[]{0x55, 0x55, (byte) 0xB3, 0x09});
    }

    /** Starts a job of one page of one copy on the link, as printing, and returns the page. */
    private PrintPage printing(BasePrintTask task, Link link) {
        task.startJob(callback, link.in, link.out);
        // Sets the state straight to printing so that the progress and cancel code runs without a
        // page ever being sent. The page carries no data.
        task.printState.set(1);
        task.pagePrintTask = new PrintPage(1, null, 1);
        return task.pagePrintTask;
    }

    private static IntFunction<byte[]> replies(final byte[]... progressReplies) {
        final AtomicInteger next = new AtomicInteger();
        // Progress polls get the scripted replies in order, and the last one is repeated once they
        // run out. Every other command type gets its accepting reply.
        return type -> type == PROGRESS
                ? progressReplies[Math.min(next.getAndIncrement(), progressReplies.length - 1)] : ok(type);
    }

    @Test
    public void p1MarginsKeepTheirFractionWhenThePageIsTrimmed() throws Exception {
        JSONObject info = new JSONObject("{\"margin\":[2.5,3.5,2.5,3.5]}");
        // 60 mm is 709 dots, wider than the 672-dot head, so the page is trimmed.
        new P1PrintTask().prepareMargin(0, info, 60, 40);
        JSONArray margin = info.getJSONArray("margin");
        // 2.5 mm is 29.5 dots, rounded up; 3.5 mm is 41.3, above the trimming + 18 = 37.
        assertEquals(30, margin.getInt(0));
        assertEquals(42, margin.getInt(1));
    }

    @Test
    public void cancelWhilePausedTurnsThePrinterSwitchBackOn() {
        // Runs the same check on both task types. Each starts paused with the switch turned off,
        // and cancelling must return true and turn the switch back on.
        for (BasePrintTask task : new BasePrintTask[]{new PrintTaskB16(), new P1PrintTask()}) {
            Link link = new Link(replies(progress(0)));
            printing(task, link);
            PrinterSwitch.getInstance().setEnabled(false);
            task.printState.set(2);
            assertTrue(task.cancelJob(link.out, link.in, callback));
            assertTrue(task.getClass().getSimpleName(), PrinterSwitch.getInstance().isEnabled());
        }
    }

    @Test
    public void progressCutOffAtTheEndOfTheReplyIsReadOnTheNextPoll() {
        for (PageDataPrintTask task : new PageDataPrintTask[]{new P1PrintTask(), new PrintTaskB16(), new TapePrinter()}) {
            // The first poll returns a page notice followed by a cut-off progress head. The second
            // poll returns the whole progress frame for one copy. So the wait must get past the
            // partial frame and find that copy, which marks the page done.
            PrintPage page = printing(task, new Link(replies(progressCutOff(), progress(1))));
            // Both locks held, as printPage holds the one each task waits on.
            synchronized (task.stateLock) {
                synchronized (task.pageLock) {
                    assertTrue(task.getClass().getSimpleName(), task.waitForProgress());
                }
            }
            assertTrue(page.isDone());
        }
    }

    @Test
    public void legacyProgressPollSkipsAnErrorFrameCutOffAtTheEnd() {
        LegacyPrintTask2 task = new LegacyPrintTask2();
        // This progress reports no copy and is followed by the head of an error frame with nothing
        // after it. The poll must return false and must not report an error from the partial
        // frame.
        Link link = new Link(replies(concat(progress(0), new byte[]{0x55, 0x55, (byte) 0xDB, 0x01})));
        printing(task, link);
        assertFalse(task.queryProgress(true));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void cancelGetsInWhileTheProgressWaitSeesNoNewPage() throws Exception {
        PrintTaskB16 b16 = new PrintTaskB16();
        assertCancelGetsIn(b16, b16::waitProgressResponse);
        P1PrintTask p1 = new P1PrintTask();
        p1.isWaitingProgress = true;
        assertCancelGetsIn(p1, p1::waitProgressResponse);
    }

    /** Runs the progress wait under stateLock, as printPage does, and cancels once it polls. */
    private void assertCancelGetsIn(final BasePrintTask task, final Runnable progressWait) throws Exception {
        final Link link = new Link(replies(progress(0)));
        printing(task, link);
        // The wait runs on its own thread holding stateLock, as printPage does. Every poll reports
        // no copy, so the wait keeps polling.
        Thread printing = new Thread(() -> {
            synchronized (task.stateLock) {
                progressWait.run();
            }
        });
        printing.start();
        long end = System.currentTimeMillis() + 5000;
        // Waits up to five seconds for the first poll, so that the cancel starts while the wait is
        // inside its loop.
        while (link.polls.get() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // The cancel runs on a third thread. If it cannot proceed while the wait holds stateLock,
        // it is still alive after five seconds and the assertion names the task.
        Thread cancel = new Thread(() -> task.cancelJob(link.out, link.in, callback));
        cancel.start();
        cancel.join(5000);
        assertFalse(task.getClass().getSimpleName() + " cancel held off", cancel.isAlive());
        // Once the cancel has taken effect, the waiting thread must end as well.
        printing.join(5000);
        assertFalse(printing.isAlive());
    }

    @Test
    public void progressTimeoutOfTheDemandLoopIsReported() throws Exception {
        ProtocolV4PrinterTask task = new ProtocolV4PrinterTask();
        // The head of a progress frame cut off by the next, whole one, which reports no new copy.
        Link link = new Link(replies(concat(new byte[]{0x55, 0x55, (byte) 0xB3, 0x08, 0, 0}, progress(0))));
        task.startJob(callback, link.in, link.out);
        // Sets one copy in total and a need-data callback that does nothing, so the loop only
        // waits for progress.
        task.setTotalQuantityOfPrints(1);
        task.setNeedDataCallBack(new NeedDataCallBack() {
            @Override
            public void need() {
            }

            @Override
            public void onError(ArrayList<PrintPage> pages) {
            }
        });
        // Fails on the first poll without progress.
        task.maxTimeoutCount = 0;
        task.printPage();
        // The error arrives from another thread, so the list is polled for up to five seconds.
        // Afterwards the task's commitExecutor is shut down so its work stops with the test.
        long end = System.currentTimeMillis() + 5000;
        while (errors.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        task.commitExecutor.shutdownNow();
        // Exactly one error, the timeout code, must be reported. A second report, or a parse error
        // from the cut-off head, would change the list.
        assertEquals(Arrays.asList(5644), errors);
    }
}
