package com.solvivik.app;

import java.io.ByteArrayOutputStream;

/** ESC/POS bytes for a receipt on a 384, 512 or 576 dot wide printer. */
public final class ReceiptEncoder {
    private static final byte ESC=0x1B,GS=0x1D;
    /** A 1-bit image, rows of (width+7)/8 bytes, the leftmost dot in the high bit; a set bit prints black. */
    public static final class Raster{
        final int width,height,rowBytes;final byte[] bits;
        Raster(int width,int height){this.width=width;this.height=height;rowBytes=(width+7)/8;bits=new byte[rowBytes*height];}
    }
    private ReceiptEncoder(){}
    /**
     * Takes ARGB pixels as Bitmap.getPixels gives them and scales them down to at most maxWidth
     * dots, aspect kept, never up. A pixel prints black when it is opaque (alpha at least 128) and
     * dark (luminance below 128).
     */
    public static Raster logo(int[] pixels,int width,int height,int maxWidth){
        if(pixels==null||width<=0||height<=0||maxWidth<=0||pixels.length!=width*height)throw new IllegalArgumentException("logo size");
        int w=Math.min(width,maxWidth),h=Math.max(1,(int)((long)height*w/width));Raster raster=new Raster(w,h);
        for(int y=0;y<h;y++)for(int x=0;x<w;x++){
            int p=pixels[(int)((long)y*height/h)*width+(int)((long)x*width/w)];
            if((p>>>24)>=128&&((p>>16&255)*299+(p>>8&255)*587+(p&255)*114)/1000<128)raster.bits[y*raster.rowBytes+x/8]|=0x80>>(x%8);
        }
        return raster;
    }
    /**
     * Initialise, the logo centred across maxWidth dots (GS v 0), the header centred, the body left,
     * the footer centred, four line feeds, then a partial cut only when autoCut is set. Text is
     * ASCII: any other character, and any control character but the line feed, prints as '?'.
     */
    public static byte[] encode(String header,String body,String footer,int maxWidth,Raster logo,boolean autoCut){
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        out.write(ESC);out.write('@');
        if(logo!=null){
            int row=Math.max(maxWidth/8,logo.rowBytes),left=(row-logo.rowBytes)/2;byte[] line=new byte[row];
            out.write(GS);out.write('v');out.write('0');out.write(0);out.write(row&255);out.write(row>>8);out.write(logo.height&255);out.write(logo.height>>8);
            for(int y=0;y<logo.height;y++){System.arraycopy(logo.bits,y*logo.rowBytes,line,left,logo.rowBytes);out.write(line,0,row);}
            out.write('\n');
        }
        text(out,1,header);text(out,0,body);text(out,1,footer);
        out.write('\n');out.write('\n');out.write('\n');out.write('\n');
        if(autoCut){out.write(GS);out.write('V');out.write(1);}
        return out.toByteArray();
    }
    private static void text(ByteArrayOutputStream out,int align,String text){
        if(text.isEmpty())return;
        out.write(ESC);out.write('a');out.write(align);
        for(int i=0;i<text.length();i++){char c=text.charAt(i);out.write(c=='\n'||(c>=32&&c<127)?c:'?');}
        if(!text.endsWith("\n"))out.write('\n');
    }
}
