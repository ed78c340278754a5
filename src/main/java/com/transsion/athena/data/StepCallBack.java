/*
 * Receives a stage code and message for a tid as an event is processed.
 */
package com.transsion.athena.data;

public interface StepCallBack {
    void step(int tid, int code, String msg);
}
