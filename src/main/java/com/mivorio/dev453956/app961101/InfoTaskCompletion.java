package com.mivorio.dev453956.app961101;

/**
 * Podcast37001's listener of the track-info loaders: it reads their answer as a result code
 * (null = the source could not be read, StreamInfo.empty() = nothing found).
 */
public interface InfoTaskCompletion extends TrackInfoTask.Listener {
    int SUCCESS = 0;
    int ERROR_LOADING = 1;
    int NO_INFO_FOUND = 2;
    int TASK_CANCELLED = 3;
    int FILE_TYPE_NOT_SUPPORTED = 4;

    void onCompleted(int resultCode, StreamInfo info);

    @Override
    default void onTrackInfoLoaded(final StreamInfo info) {
        onCompleted(info == null ? ERROR_LOADING : info == StreamInfo.empty() ? NO_INFO_FOUND : SUCCESS, info);
    }
}
