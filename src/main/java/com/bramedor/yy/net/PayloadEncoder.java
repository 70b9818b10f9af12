/*
 * Encodes an outgoing request body in two steps: Base64 first, then a byte-by-byte scramble that
 * begins with a random seed byte. encodePayload chains the two and returns null if either step
 * throws.
 */
package com.bramedor.yy.net;

/**
 *
 *
 * 发送数据包加密 <br />
 *
 * base64编码, <br />
 * 混淆 <br />
 */
public class PayloadEncoder {

	public static byte[] encodePayload(byte[] content) {

		try {
			byte[] encoded = Base64Util.encode(content);
			return scramble(encoded);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static byte[] scramble(byte[] org_in) {
        int MAX_NUM = 255;
        int BASE_RAND = 1000;
        int ROUND_END = 0;

        // 初始化随机数，mod的系数，和校验数
        int[] k_aScramble = { 17, 13, 11, 7, 5, 3, 58, 26, 94, 12};
        int PAR_AR_COUNT = k_aScramble.length;
        int[] k_aMTable = { 2, 9, 15, 8, 19, 1, 52, 29, 9, 17};
        int TABLE_AR_COUNT = k_aMTable.length;
        int k_ParityCode = 150;

        // 转无符号数
        int m_in[] = new int[org_in.length];
        for (int i = 0; i < org_in.length; i++) {
            m_in[i] = org_in[i] & 0xFF;
        }

        // 随机起始数，范围为0到255
        int last_num = (int) ((BASE_RAND + (int) (9000 * Math.random())) % 256);

        int cxDstBuf_Max = m_in.length * 2 + 2;
        int out_index = 0;
        int[] dstBuff = new int[cxDstBuf_Max];
        dstBuff[out_index++] = last_num;
        for (int i = 0; i < m_in.length; i++) {

            // A previous value of 0 or 150 (divisible by 150) cannot be used as the key, so fresh
            // random values are drawn and emitted until one is not. Each draw adds one byte to the
            // output.
            while (last_num % k_ParityCode == 0) {
                last_num = (int) ((BASE_RAND + (int) (9000 * Math.random())) % 256);
                dstBuff[out_index++] = last_num;
            }
            // Each output byte is the input byte plus a table value chosen by position plus a
            // table value chosen by the previous output. For example, input 65 at i=0 with
            // previous 37 gives 65 + 13 + 29 = 107. The largest possible sum is 401, so the loop
            // below subtracts 256 at most once.
            last_num = (m_in[i] + k_aScramble[(i + 1) % PAR_AR_COUNT]
                    + k_aMTable[last_num % TABLE_AR_COUNT]);
            while (last_num >= (MAX_NUM + 1)) {
                last_num -= (MAX_NUM + 1);
            }
            dstBuff[out_index++] = last_num;
        }
        // 结束标记不计入输出长度
        dstBuff[out_index] = ROUND_END;

        // The output length is 1 + input length + the number of redraws; the trailing end marker
        // in dstBuff is not copied.
        byte[] outBuf = new byte[out_index];
        for (int i = 0; i < outBuf.length; i++) {
            outBuf[i] = (byte) dstBuff[i];
        }
        return outBuf;
    }

}
