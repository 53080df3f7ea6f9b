// Stand-in for MMKV's exception when its native library cannot load on this CPU (the stand-in never throws it).
package com.tencent.mmkv;

public class UnsupportedArchitectureException extends RuntimeException {
    public UnsupportedArchitectureException(String message) { super(message); }
}
