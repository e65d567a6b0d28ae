/*
 * Tests IVHttpClient.httpJsonGET with the token that authenticate returns in setUp. A JSON body is
 * parsed, a redirect comes back as an object holding only its target under "redirect", and a bad
 * token or refused media give null rather than an exception.
 */
package com.dorrator.video.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorrator.video.AppHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** httpJsonGET: a body, a redirect given back as "redirect", and a refusal as null. */
@RunWith(RobolectricTestRunner.class)
public class IVHttpClientTest {

    private IVHttpClient mClient;
    private String mToken;

    @Before
    public void setUp() {
        AppHost.reset();
        mClient = IVHttpClient.getInstance(AppHost.context());
        mToken = mClient.authenticate("pat@hoops.example", "1234");
    }

    @Test
    public void aRedirectGivesItsLocation() throws Exception {
        JSONObject result = mClient.httpJsonGET(IVHttpClient.RESOURCE_URL_PATH + "/v2/media/1000/720.mp4", mToken);
        assertEquals("http://files.streamhost.example/files/clip.mp4", result.getString("redirect"));
        // A length of 1 shows the redirect object carries no other keys.
        assertEquals(1, result.length());
    }

    @Test
    public void aBodyIsParsedAndARefusalGivesNull() throws Exception {
        JSONObject result = mClient.httpJsonGET(IVHttpClient.PRODUCT_PATH + "100", mToken);
        assertEquals(3, result.getJSONArray("resources").length());

        // The same product asked for with an unknown token yields null instead of throwing.
        assertNull(mClient.httpJsonGET(IVHttpClient.PRODUCT_PATH + "100", "not-a-token"));
        // The media of an expired product are refused
        assertNull(mClient.httpJsonGET(IVHttpClient.RESOURCE_URL_PATH + "/v2/media/1006/720.mp4", mToken));
    }
}
