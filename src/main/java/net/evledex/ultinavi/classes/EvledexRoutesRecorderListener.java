/*
 * Receives the routes recorder and its state, both when the state changes and for updates within a
 * state.
 */
package net.evledex.ultinavi.classes;

public interface EvledexRoutesRecorderListener {
    void evledexRoutesRecorderChangedState(EvledexRoutesRecorder recorder, EvledexRecorderBase.EvledexRecorderState state);

    void evledexRoutesRecorderStateUpdate(EvledexRoutesRecorder recorder, EvledexRecorderBase.EvledexRecorderState state);
}
