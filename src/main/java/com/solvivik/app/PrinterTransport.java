/*
 * Streams a byte array in chunks, flushing, reporting cumulative progress and pausing after each
 * one, with sizes and pauses set by the stable flag.
 */
package com.solvivik.app;

import java.io.IOException;
import java.io.OutputStream;

public final class PrinterTransport {
    public interface Pause { void waitMs(long milliseconds) throws InterruptedException; }
    public interface Progress { void sent(int sent,int total); }
    public static void send(OutputStream output,byte[] data,boolean stable,Pause pause,Progress progress)throws IOException,InterruptedException{
        // For example, 1000 bytes in stable mode go out as seven 128-byte chunks and a final
        // 104-byte chunk, with 120 ms after each.
        int chunk=stable?128:256;long delay=stable?120:8;
        for(int offset=0;offset<data.length;offset+=chunk){
            int count=Math.min(chunk,data.length-offset);output.write(data,offset,count);
            output.flush();progress.sent(offset+count,data.length);pause.waitMs(delay);
        }
        // Final wait after the last chunk, before the caller closes the socket.
        pause.waitMs(stable?2_500:1_800);
    }
}
