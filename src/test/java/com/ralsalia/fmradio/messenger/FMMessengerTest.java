/*
 * Checks how FMService routes replies between two connected FMMessenger clients. A result goes
 * back only to the client that sent the action, while a status goes to every connected client, the
 * sender included. Each listener adds a tagged line to one shared list that the assertions read.
 */
package com.ralsalia.fmradio.messenger;

import static org.junit.Assert.assertTrue;

import com.ralsalia.fmradio.Radio;
import com.ralsalia.fmradio.service.FMService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FMMessengerTest {

    @After
    public void close() {
        Radio.close();
    }

    @Test
    public void resultsReachTheAskingClientAndStatusesEveryClient() {
        FMService service = Radio.service();
        List<String> heard = new ArrayList<String>();
        FMMessenger asking = new FMMessenger();
        FMMessenger other = new FMMessenger();
        asking.setOnResultListener((remote, action, result, parameter) -> heard.add("asking result " + action));
        other.setOnResultListener((remote, action, result, parameter) -> heard.add("other result " + action));
        asking.setOnStatusListener((remote, status, value) -> heard.add("asking status " + status));
        other.setOnStatusListener((remote, status, value) -> heard.add("other status " + status));
        service.connect(asking);
        service.connect(other);
        asking.broadcastAction(0, true);
        // Waits for the two replies that reach different clients; once both are in, the sender's
        // own status and the lack of any result at the other client can be checked straight away.
        assertTrue(Radio.until(() -> heard.contains("asking result 0") && heard.contains("other status 0")));
        assertTrue(heard.contains("asking status 0"));
        assertTrue(heard.stream().noneMatch(s -> s.startsWith("other result")));
    }
}
