/*
 * Wraps a native encoder behind a handle. The constructor obtains the handle, encode passes each
 * input buffer and output array to native code with it, and finalize releases it once and then
 * zeroes it.
 */
package com.belnenex.mirror;

public class AndroidMirrorAACEncoder {

    private long encoderHandle = 0;

    private native long EncoderInit();

    private native int EncodeFrame(long encoderHandle, byte[] input, int inputSize, byte[] output);

    private native int EncoderUninit(long encoderHandle);

    public AndroidMirrorAACEncoder() {
        encoderHandle = EncoderInit();
    }

    public int encode(byte[] input, int inputSize, byte[] output) {
        if (encoderHandle != 0) {
            return EncodeFrame(encoderHandle, input, inputSize, output);
        } else {
            // If the handle is zero, encode returns 0 and never calls native code.
            return 0;
        }
    }

    @Override
    public void finalize() {
        if (encoderHandle != 0) {
            EncoderUninit(encoderHandle);
            encoderHandle = 0;
        }
    }
}
