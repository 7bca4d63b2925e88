/*
 * Lets an implementing object hold one BeReplay.Entry, written by the setter and read back by the
 * getter.
 */
package com.example.createtickcontroller.client.replay;

/**
 * Per-holder memo carrier.
 */
public interface ReplayHolder {
  BeReplay.Entry ctc$replayEntry();

  void ctc$setReplayEntry(BeReplay.Entry entry);
}
