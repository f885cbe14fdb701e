package com.solvivik.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class ReceiptEncoderTest {
  @Test public void logoScalesDownOnlyAndPrintsOpaqueDarkPixels() {
    int[] wide = new int[1000 * 10];
    Arrays.fill(wide, 0xFF000000);
    ReceiptEncoder.Raster scaled = ReceiptEncoder.logo(wide, 1000, 10, 384);
    assertEquals(384, scaled.width);
    assertEquals(3, scaled.height);
    assertEquals((byte) 0xFF, scaled.bits[47]);

    // opaque black, opaque dark grey, half-transparent black, transparent black, opaque light grey, white
    int[] pixels = {0xFF000000, 0xFF404040, 0x80000000, 0x7F000000, 0xFFC0C0C0, 0xFFFFFFFF};
    ReceiptEncoder.Raster small = ReceiptEncoder.logo(pixels, 6, 1, 384);
    assertEquals(6, small.width);
    assertEquals(1, small.height);
    assertArrayEquals(new byte[] {(byte) 0b11100000}, small.bits);

    assertThrows(IllegalArgumentException.class, () -> ReceiptEncoder.logo(pixels, 4, 2, 384));
  }

  @Test public void encodesLogoCentredTextAlignedAndCutOnlyWhenAsked() {
    ReceiptEncoder.Raster logo = ReceiptEncoder.logo(new int[] {0xFF000000}, 1, 1, 384);
    ByteArrayOutputStream expected = new ByteArrayOutputStream();
    expected.writeBytes(new byte[] {0x1B, '@', 0x1D, 'v', '0', 0, 48, 0, 1, 0});
    byte[] row = new byte[48];
    row[23] = (byte) 0x80;
    expected.writeBytes(row);
    expected.writeBytes("\n\u001ba\u0001TOKO\n\u001ba\u0000Kopi ?\n2x\n\u001ba\u0001Makasih\n\n\n\n\n".getBytes(StandardCharsets.US_ASCII));
    assertArrayEquals(expected.toByteArray(), ReceiptEncoder.encode("TOKO", "Kopi é\n2x\n", "Makasih", 384, logo, false));

    byte[] cut = ReceiptEncoder.encode("", "a", "", 576, null, true);
    assertArrayEquals("\u001b@\u001ba\u0000a\n\n\n\n\n\u001dV\u0001".getBytes(StandardCharsets.US_ASCII), cut);
  }
}
