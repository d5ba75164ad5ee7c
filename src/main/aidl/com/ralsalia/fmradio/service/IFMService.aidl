package com.ralsalia.fmradio.service;

/** The remote interface of FMService, bound with action com.ralsalia.fmradio.service.FMService. */
interface IFMService {
    boolean isPowerOn();
    void exitFMFromSuperMode();
    int getFrequency();
    int getCurrentStation();
    boolean isSearching();
}
