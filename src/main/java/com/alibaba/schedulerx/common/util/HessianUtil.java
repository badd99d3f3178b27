/*
 * Turns Hessian 2 bytes back into the single object they encode.
 */
package com.alibaba.schedulerx.common.util;

import com.caucho.hessian.io.Hessian2Input;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class HessianUtil {

    public static Object toObject(byte[] bytes) throws IOException {
        Hessian2Input input = new Hessian2Input(new ByteArrayInputStream(bytes));
        try {
            return input.readObject();
        } finally {
            // Closing in finally releases the reader even when readObject throws.
            input.close();
        }
    }
}
