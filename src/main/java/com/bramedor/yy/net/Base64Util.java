/*
 * Base64-encodes a byte array with the standard alphabet and '=' padding; null input returns null
 * and empty input returns an empty array.
 */
package com.bramedor.yy.net;

public class Base64Util {
    public static final byte[] encode(byte[] b){
        if (b == null) {
            return null;
        }

        byte[] a = new byte[b.length + 2];
        System.arraycopy(b, 0, a, 0, b.length);

        byte[] c = new byte[a.length/3*4];
        for (int i=0,j=0;i<b.length;i+=3,j+=4) {
            c[j]  = (byte)((a[i]>>>2)&0x3f);
            c[j+1] = (byte)(((a[i]<<4)&0x3f)|((a[i+1]>>>4)&0x0f));
            c[j+2] = (byte)(((a[i+1]<<2)&0x3f)|((a[i+2]>>>6)&0x03));
            c[j+3] = (byte)(a[i+2]&0x3f);
        }

        for (int i=0;i<c.length;i++) {
            if (c[i]<26) {
                c[i]+=65;
            }else if (c[i]<52) {
                c[i]=(byte)(c[i]+97-26);
            }else if (c[i]<62) {
                c[i]=(byte)(c[i]+48-52);
            }else if (c[i]<63) {
                c[i]=43;
            }else{
                c[i]=47;
            }
        }

        // For one input byte 0x4D, c has length 4 and values 19, 16, 0, 0 map to T, Q, A, A;
        // positions 3 and 2 exceed 1*4/3=1, so the result is TQ==. A 3-byte input gets no '='.
        for (int i=c.length-1;i>b.length*4/3;i--) {
            c[i]=61;
        }

        return c;
    }
}
