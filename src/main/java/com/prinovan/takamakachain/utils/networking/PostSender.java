/*
 * Sends HTTP POST requests with Apache HttpClient for transactions and bookmarks. Results come
 * back either through AsyncActionInterface callbacks or as direct changes to Swing components.
 * Each method first builds a URL on the caller's thread, so a malformed address fails before any
 * request is sent. It then wraps the request and response handling in a Runnable, which is started
 * on a new Thread; retriveQTESLAAddrAsyncTransactionAsPost instead runs it in place. Bookmarks
 * take two steps: a create request posts a hex-encoded RequestBookmarkBean JSON under
 * "transaction", and a retrieve request posts to apiURL plus a hex value and accepts the returned
 * key only when its Hash384ToHex equals that value. Only status 200 counts as success.
 */
package com.prinovan.takamakachain.utils.networking;

import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashAlgorithmNotFoundException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashEncodeException;
import com.prinovan.takamakachain.exceptions.threadSafeUtils.HashProviderNotFoundException;
import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.utils.F;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.simpleWallet.SWTracker;
import com.prinovan.takamakachain.utils.simpleWallet.panels.support.address.ShowAddress;
import com.prinovan.takamakachain.utils.simpleWallet.panels.support.identicon.IdentiColorHelper;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmSignUtils;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.prinovan.takamakachain.wallet.TransactionBox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Holds no fields; every method is static and each runnable builds its own HttpClient, so calls
 * share no state.
 */
public class PostSender {

    /**
     * Create step of a bookmark: posts the transaction together with apiURL, the address the
     * bookmark is later fetched from, and on status 200 enables compToEnable; the response body is
     * passed only to F.b. The method returns as soon as the thread starts, so the caller learns
     * the outcome only through compToEnable and sa.
     */
    public static void sendAsyncTransactionAsPost(final String endpoint, final String apiURL, final TransactionBox tbox, final JComponent compToEnable, ShowAddress sa) {

        try {
            // Built before the thread so a malformed endpoint is caught below on this thread and
            // only logged; the runnable captures url.
            URL url = new URL(endpoint);

            F.b(endpoint);

            final Runnable runnable = new Runnable() {
                public void run() {

                    CloseableHttpClient httpClient;
                    HttpPost request;
                    String hexBody;
                    StringEntity params;
                    CloseableHttpResponse response;
                    HttpEntity entity;
                    ByteArrayOutputStream baos;

                    try {
                        // Hidden first and shown again after the try, so bookmarkShow also runs
                        // after a caught IOException.
                        sa.bookmarkHide();
                        httpClient = HttpClientBuilder.create().build();

                        request = new HttpPost(url.toString());

                        // The transaction JSON and apiURL travel together as one JSON object,
                        // which is hex-encoded and sent as the single value of the "transaction"
                        // key.
                        RequestBookmarkBean rb = new RequestBookmarkBean();
                        rb.setTransactionJson(tbox.getTransactionJson());
                        rb.setApiUrl(apiURL);

                        hexBody = TkmSignUtils.fromStringToHexString(TkmTextUtils.toJson(rb));
                        // StringEntity(String) sends the text with the library's default
                        // text/plain content type, not as URL-encoded form data.
                        params = new StringEntity("transaction=" + hexBody);

                        request.setEntity(params);

                        response = httpClient.execute(request);
                        F.b(response.toString());

                        entity = response.getEntity();

                        // Only exactly 200 counts; any other status, including other 2xx codes,
                        // leaves compToEnable unchanged.
                        if (response.getStatusLine().getStatusCode() == 200) {
                            // baos.toString() decodes the body with the platform default charset.
                            baos = new ByteArrayOutputStream();
                            response.getEntity().writeTo(baos);
                            F.b(baos.toString());

                            baos.close();
                            if (compToEnable != null) {
                                // Wrapped so an exception from the component is logged and the
                                // rest of the runnable, including bookmarkShow, still runs.
                                try {
                                    compToEnable.setEnabled(true);
                                } catch (Exception e) {
                                    Log.logStacktrace(Level.SEVERE, e);
                                }

                            }

                        }

                        // getContentLength is negative when the length of the response body is
                        // unknown.
                        F.b(entity.getContentLength() + "");
                        F.b(response.getEntity().toString());

                        httpClient.close();

                    } catch (IOException ex) {
                        Log.logStacktrace(Level.SEVERE, ex);
                    }
                    sa.bookmarkShow();
                }
            };

            Thread t = new Thread(runnable);
            t.start();

        } catch (MalformedURLException ex) {
            Log.logStacktrace(Level.SEVERE, ex);
        }

    }

    /**
     * Posts the transaction as "tx=<hex of transaction JSON>". Calls executeSuccess with the
     * response body (the node's answer, e.g. {"TxIsVerified":"false"}) on 200 and
     * executeFailure(null) on any other status or exception, each only when asyncComp is not null.
     */
    public static Runnable submitTransaction(final String endpoint, final TransactionBox tbox, final AsyncActionInterface asyncComp) {

        // When the endpoint is malformed this stays null: executeFailure runs on this thread, the
        // Thread created below has no target and does nothing, and null is returned.
        Runnable executor = null;

        try {
            URL url = new URL(endpoint);
            F.b(endpoint);

            executor = new Runnable() {
                public void run() {

                    CloseableHttpClient httpClient;
                    HttpPost request;
                    String hexBody;
                    StringEntity params;
                    CloseableHttpResponse response;
                    HttpEntity entity;
                    ByteArrayOutputStream baos;

                    try {
                        httpClient = HttpClientBuilder.create().build();

                        request = new HttpPost(url.toString());

                        // Unlike the bookmark requests, the raw transaction JSON is hex-encoded
                        // directly and sent under "tx", with no RequestBookmarkBean wrapper.
                        hexBody = TkmSignUtils.fromStringToHexString(tbox.getTransactionJson());
                        params = new StringEntity("tx=" + hexBody);

                        request.setEntity(params);

                        response = httpClient.execute(request);
                        F.b(response.toString());

                        entity = response.getEntity();

                        if (response.getStatusLine().getStatusCode() == 200) {
                            baos = new ByteArrayOutputStream();
                            response.getEntity().writeTo(baos);
                            F.b(baos.toString());

                            // Closing a ByteArrayOutputStream has no effect, so baos.toString() on
                            // the next lines still returns the full body, decoded a second time
                            // there.
                            baos.close();
                            if (asyncComp != null) {
                                asyncComp.executeSuccess(baos.toString());
                            }

                        } else {
                            if (asyncComp != null) {
                                asyncComp.executeFailure(null);
                            }
                        }

                        F.b(entity.getContentLength() + "");
                        F.b(response.getEntity().toString());

                        httpClient.close();

                    } catch (Exception ex) {
                        Log.logStacktrace(Level.SEVERE, ex);
                        if (asyncComp != null) {
                            asyncComp.executeFailure(null);
                        }
                    }

                }
            };

        } catch (MalformedURLException ex) {
            // Logged through java.util.logging here instead of Log.logStacktrace; executeFailure
            // then runs synchronously on the caller's thread.
            Logger.getLogger(PostSender.class.getName()).log(Level.SEVERE, null, ex);
            if (asyncComp != null) {
                asyncComp.executeFailure(null);
            }
        }

        // The same Runnable is both started and returned; running the returned object again would
        // send the request a second time.
        Thread t = new Thread(executor);
        t.start();

        return executor;
    }

    /**
     * Posts requestBody exactly as given, with no hex encoding, as the value of reqKey, or of "tx"
     * when reqKey is null. Example: reqKey "q" and requestBody "abc" give the body "q=abc"; reqKey
     * null gives "tx=abc"; a null requestBody becomes the text "null".
     */
    public static Runnable endpointRequest(final String endpoint, final String requestBody, final String reqKey, final AsyncActionInterface asyncComp) {

        // As in submitTransaction, a malformed endpoint leaves this null, calls executeFailure on
        // this thread and makes the method return null.
        Runnable executor = null;

        try {
            URL url = new URL(endpoint);
            F.b(endpoint);

            executor = new Runnable() {
                public void run() {

                    CloseableHttpClient httpClient;
                    HttpPost request;
                    StringEntity params;
                    CloseableHttpResponse response;
                    HttpEntity entity;
                    ByteArrayOutputStream baos;

                    try {
                        httpClient = HttpClientBuilder.create().build();

                        request = new HttpPost(url.toString());

                        params = null;

                        if (reqKey != null) {
                            params = new StringEntity(reqKey + "=" + requestBody);
                        } else {
                            params = new StringEntity("tx=" + requestBody);
                        }

                        request.setEntity(params);

                        response = httpClient.execute(request);
                        F.b(response.toString());

                        entity = response.getEntity();

                        if (response.getStatusLine().getStatusCode() == 200) {
                            baos = new ByteArrayOutputStream();
                            response.getEntity().writeTo(baos);
                            // Decoded once into a local and reused for F.b and the callback.
                            String toString = baos.toString();
                            F.b(toString);

                            baos.close();
                            if (asyncComp != null) {
                                asyncComp.executeSuccess(toString);
                            }

                        } else {
                            if (asyncComp != null) {
                                asyncComp.executeFailure(null);
                            }
                        }

                        F.b(entity.getContentLength() + "");
                        F.b(response.getEntity().toString());

                        httpClient.close();

                    } catch (Exception ex) {
                        Log.logStacktrace(Level.SEVERE, ex);
                        if (asyncComp != null) {
                            asyncComp.executeFailure(null);
                        }
                    }

                }
            };

        } catch (MalformedURLException ex) {
            Logger.getLogger(PostSender.class.getName()).log(Level.SEVERE, null, ex);
            if (asyncComp != null) {
                asyncComp.executeFailure(null);
            }
        }

        Thread t = new Thread(executor);
        t.start();

        return executor;
    }

    /**
     * Overload that sends a POST with no entity and hands the response text to executeSuccess.
     * Unlike the other methods, it reads the body through getContent and decodes it with
     * FixedParameters.CHARSET instead of the platform default.
     */
    public static Runnable endpointRequest(final String endpoint, final AsyncActionInterface asyncComp) {

        Runnable executor = null;

        try {
            URL url = new URL(endpoint);
            F.b(endpoint);

            executor = new Runnable() {
                public void run() {

                    CloseableHttpClient httpClient;
                    HttpPost request;
                    CloseableHttpResponse response;
                    HttpEntity entity;
                    ByteArrayOutputStream baos;
                    InputStream content;
                    String r;

                    try {
                        httpClient = HttpClientBuilder.create().build();

                        request = new HttpPost(url.toString());

                        response = httpClient.execute(request);
                        F.b(response.toString());

                        entity = response.getEntity();

                        if (response.getStatusLine().getStatusCode() == 200) {
                            baos = new ByteArrayOutputStream();
                            content = response.getEntity().getContent();
                            // The whole stream is copied before decoding, so a multi-byte
                            // character is never split between two decoding steps.
                            content.transferTo(baos);
                            r = new String(baos.toByteArray(), FixedParameters.CHARSET);
                            F.b("R IS: " + r);

                            baos.close();

                            content.close();

                            if (asyncComp != null) {
                                asyncComp.executeSuccess(r);
                            }

                        } else {
                            if (asyncComp != null) {
                                asyncComp.executeFailure(null);
                            }
                        }

                        F.b(entity.getContentLength() + "");
                        F.b(response.getEntity().toString());

                        httpClient.close();

                    } catch (Exception ex) {
                        Log.logStacktrace(Level.SEVERE, ex);
                        if (asyncComp != null) {
                            asyncComp.executeFailure(null);
                        }
                    }

                }
            };

        } catch (MalformedURLException ex) {
            Logger.getLogger(PostSender.class.getName()).log(Level.SEVERE, null, ex);
            if (asyncComp != null) {
                asyncComp.executeFailure(null);
            }
        }

        Thread t = new Thread(executor);
        t.start();

        return executor;
    }

    /**
     * Runs create and retrieve in sequence on one new thread. First comes the same "transaction"
     * post that sendAsyncTransactionAsPost sends to endpoint, then a post with no body to apiURL
     * followed by the hash of the sender address. executeSuccess receives the hex-encoded JSON of
     * a BookmarkBean holding apiURL and that hash, not the raw response.
     */
    public static void createPublishAndRetrive(final String endpoint, final String apiURL, final TransactionBox tbox, final AsyncActionInterface asyncComp) {

        try {
            URL url = new URL(endpoint);
            F.b(endpoint);

            // The sender address from the inner transaction; its hash is appended to apiURL and is
            // also the value the hash of the retrieved text must equal.
            final String from = tbox.getItb().getFrom();

            try {
                // Hashed on the caller's thread; a hashing exception is caught below and only
                // logged, so no thread starts and asyncComp gets no callback.
                final String addr384 = TkmSignUtils.Hash384ToHex(from);

                final Runnable runnable = new Runnable() {
                    public void run() {

                        CloseableHttpClient httpClient;
                        HttpPost request;
                        String hexBody;
                        StringEntity params;
                        CloseableHttpResponse response;
                        HttpEntity entity;
                        ByteArrayOutputStream baos;

                        try {
                            httpClient = HttpClientBuilder.create().build();

                            request = new HttpPost(url.toString());

                            RequestBookmarkBean rb = new RequestBookmarkBean();
                            rb.setTransactionJson(tbox.getTransactionJson());
                            rb.setApiUrl(apiURL);

                            hexBody = TkmSignUtils.fromStringToHexString(TkmTextUtils.toJson(rb));
                            params = new StringEntity("transaction=" + hexBody);

                            request.setEntity(params);

                            response = httpClient.execute(request);
                            F.b(response.toString());

                            entity = response.getEntity();

                            // In the create step a 200 response is only read; the retrieve step
                            // below runs whatever status came back.
                            if (response.getStatusLine().getStatusCode() == 200) {
                                baos = new ByteArrayOutputStream();
                                response.getEntity().writeTo(baos);
                                F.b(baos.toString());

                                baos.close();
                                if (asyncComp != null) {

                                }

                            }

                            F.b(entity.getContentLength() + "");
                            F.b(response.getEntity().toString());

                            httpClient.close();

                            //RETRIVE PHASE
                            httpClient = HttpClientBuilder.create().build();

                            // Plain concatenation: apiURL must already end with whatever separator
                            // the server expects before the hash. A malformed result is a
                            // MalformedURLException, an IOException subtype, and reaches the outer
                            // catch, which calls executeFailure.
                            URL url1 = new URL(apiURL + addr384);

                            request = new HttpPost(url1.toString());

                            // Reuses the request and response variables; the create step's client
                            // was closed just above.
                            response = httpClient.execute(request);
                            F.b(response.toString());

                            entity = response.getEntity();

                            String qTeslaRetrivedKey;

                            if (response.getStatusLine().getStatusCode() == 200) {
                                baos = new ByteArrayOutputStream();
                                response.getEntity().writeTo(baos);
                                qTeslaRetrivedKey = baos.toString();
                                F.b(qTeslaRetrivedKey);
                                baos.close();

                                if (asyncComp != null) {
                                    try {
                                        String retrivedKeyHash = TkmSignUtils.Hash384ToHex(qTeslaRetrivedKey);
                                        // Exact, case-sensitive comparison; when the hashes
                                        // differ, neither callback is called.
                                        if (retrivedKeyHash.equals(addr384)) {
                                            BookmarkBean b = new BookmarkBean();
                                            b.setApiUrl(apiURL);
                                            b.setBookmark(addr384);
                                            String bbJson = TkmTextUtils.toJson(b);
                                            asyncComp.executeSuccess(TkmSignUtils.fromStringToHexString(bbJson));
                                        }
                                    } catch (Exception e) {
                                        Log.logStacktrace(Level.SEVERE, e);
                                        // A hashing or JSON failure here calls executeFailure,
                                        // reachable only inside the asyncComp null check above.
                                        asyncComp.executeFailure(null);
                                    }
                                }

                            }

                            F.b(entity.getContentLength() + "");
                            F.b(response.getEntity().toString());

                            httpClient.close();

                        } catch (Exception ex) {
                            // Covers both steps, so a failure in the create request also skips the
                            // retrieve request.
                            Log.logStacktrace(Level.SEVERE, ex);
                            if (asyncComp != null) {
                                asyncComp.executeFailure(null);
                            }
                        }

                    }
                };

                Thread t = new Thread(runnable);
                t.start();

            } catch (HashEncodeException ex) {
                Log.logStacktrace(Level.SEVERE, ex);
            } catch (HashAlgorithmNotFoundException ex) {
                Log.logStacktrace(Level.SEVERE, ex);
            } catch (HashProviderNotFoundException ex) {
                Log.logStacktrace(Level.SEVERE, ex);
            }

        } catch (MalformedURLException ex) {
            Log.logStacktrace(Level.SEVERE, ex);
            // A malformed endpoint notifies asyncComp synchronously on the caller's thread.
            if (asyncComp != null) {
                asyncComp.executeFailure(null);
            }
        }

    }

    /**
     * Takes apiURL from getRetriveUrl of the tracker's current bookmark URL.
     */
    public static void sendAsyncTransactionAsPost(String endpoint, TransactionBox tbox, final JComponent compToEnable, ShowAddress sa) {
        sendAsyncTransactionAsPost(endpoint, SWTracker.i().getCurrentBookmarkUrl().getRetriveUrl(), tbox, compToEnable, sa);
    }

    /**
     * Takes the endpoint from getCreateUrl of the current bookmark URL, then gets the retrieve URL
     * through the overload above.
     */
    public static void sendAsyncTransactionAsPost(TransactionBox tbox, final JComponent compToEnable, ShowAddress sa) {
        sendAsyncTransactionAsPost(SWTracker.i().getCurrentBookmarkUrl().getCreateUrl(), tbox, compToEnable, sa);
    }

    /**
     * Retrieve step with a single target component: posts with no body to apiURL followed by
     * hexValue. On status 200, if the hash of the returned text equals hexValue, it enables
     * compToEnable and writes to areaToWrite the hex-encoded JSON of a BookmarkBean holding apiURL
     * and hexValue. Both updates happen only when compToEnable is non-null; sa is hidden for the
     * duration.
     */
    public static void retriveAsyncTransactionAsPost(String apiURL, final String hexValue, final JComponent compToEnable, final JTextArea areaToWrite, ShowAddress sa) {

        try {
            // hexValue is both the path suffix and the expected hash, so it must be in the exact
            // form Hash384ToHex returns; one that differs only in letter case still fetches the
            // key but fails the equals check.
            final URL url = new URL(apiURL + hexValue);
            F.b(url.toString());

            final Runnable runnable = new Runnable() {
                public void run() {

                    CloseableHttpClient httpClient;
                    HttpPost request;
                    CloseableHttpResponse response;
                    HttpEntity entity;
                    ByteArrayOutputStream baos;

                    try {
                        sa.bookmarkHide();
                        httpClient = HttpClientBuilder.create().build();

                        request = new HttpPost(url.toString());

                        response = httpClient.execute(request);
                        F.b(response.toString());

                        entity = response.getEntity();
                        String qTeslaRetrivedKey;
                        if (response.getStatusLine().getStatusCode() == 200) {
                            baos = new ByteArrayOutputStream();
                            response.getEntity().writeTo(baos);
                            qTeslaRetrivedKey = baos.toString();
                            F.b(qTeslaRetrivedKey);
                            baos.close();
                            if (compToEnable != null) {
                                // Exceptions from hashing, JSON or the components are logged and
                                // not rethrown.
                                try {
                                    String retrivedKeyHash = TkmSignUtils.Hash384ToHex(qTeslaRetrivedKey);
                                    if (retrivedKeyHash.equals(hexValue)) {
                                        BookmarkBean b = new BookmarkBean();
                                        b.setApiUrl(apiURL);
                                        b.setBookmark(hexValue);
                                        String bbJson = TkmTextUtils.toJson(b);

                                        compToEnable.setEnabled(true);
                                        areaToWrite.setText(TkmSignUtils.fromStringToHexString(bbJson));

                                    }
                                } catch (Exception e) {
                                    Log.logStacktrace(Level.SEVERE, e);
                                }

                            }

                        }

                        F.b(entity.getContentLength() + "");
                        F.b(response.getEntity().toString());

                    } catch (IOException ex) {
                        Log.logStacktrace(Level.SEVERE, ex);
                    }
                    sa.bookmarkShow();
                }
            };

            Thread t = new Thread(runnable);
            t.start();

        } catch (MalformedURLException ex) {
            Log.logStacktrace(Level.SEVERE, ex);
        }

    }

    /**
     * Retrieve step that drives a whole panel: one post with no body to apiURL plus hexValue,
     * where success means status 200 and a returned key whose hash equals hexValue. After the
     * request, whatever its outcome, the four arrays are applied and then compToEnableOnSuccess
     * follows the result. On success areaToWrite and identiconLabel get the raw key and its
     * identicon; otherwise they are reset to empty text and defaultIcon. spinner, areaToWrite and
     * identiconLabel must be non-null; the arrays may be null.
     */
    public static void retriveAsyncTransactionAsPost(String apiURL,
            final String hexValue,
            final JComponent[] compToEnableOnSuccess,
            final JComponent[] compToEnable,
            final JComponent[] compToDisable,
            final JComponent[] compToShow,
            final JComponent[] compToHide,
            final JComponent spinner,
            final JTextArea areaToWrite,
            final Icon defaultIcon,
            final JLabel identiconLabel) {

        try {
            final URL url = new URL(apiURL + hexValue);
            F.b(url.toString());

            final Runnable runnable = new Runnable() {
                public void run() {

                    // Shown at the start of the runnable and hidden again as its last step.
                    spinner.setVisible(true);

                    CloseableHttpClient httpClient;
                    HttpPost request;
                    CloseableHttpResponse response;
                    HttpEntity entity;
                    ByteArrayOutputStream baos;

                    // A set used as a mutable success flag: the lambdas below may only capture
                    // effectively final locals, so the reference stays final while add(true)
                    // records success; contains(true) is false until then.
                    ConcurrentSkipListSet<Boolean> success = new ConcurrentSkipListSet<>();

                    // Stays null on every failure path; it is read only when success holds.
                    String qTeslaRetrivedKey = null;
                    try {
                        httpClient = HttpClientBuilder.create().build();

                        request = new HttpPost(url.toString());

                        response = httpClient.execute(request);
                        F.b(response.toString());

                        entity = response.getEntity();

                        if (response.getStatusLine().getStatusCode() == 200) {
                            baos = new ByteArrayOutputStream();
                            response.getEntity().writeTo(baos);
                            qTeslaRetrivedKey = baos.toString();
                            F.b(qTeslaRetrivedKey);
                            baos.close();
                            // A hashing failure is logged and leaves success unset.
                            try {
                                String retrivedKeyHash = TkmSignUtils.Hash384ToHex(qTeslaRetrivedKey);
                                if (retrivedKeyHash.equals(hexValue)) {
                                    success.add(true);
                                }
                            } catch (Exception e) {
                                Log.logStacktrace(Level.SEVERE, e);
                            }

                        }

                        F.b(entity.getContentLength() + "");
                        F.b(response.getEntity().toString());

                    } catch (IOException ex) {
                        Log.logStacktrace(Level.SEVERE, ex);
                    }

                    // Applied in the order enable, disable, show, hide, so a component in both
                    // compToEnable and compToDisable ends disabled, and one in both compToShow and
                    // compToHide ends hidden.
                    if (compToEnable != null) {
                        Arrays.stream(compToEnable).forEach((c) -> {
                            c.setEnabled(true);
                        });
                    }

                    if (compToDisable != null) {
                        Arrays.stream(compToDisable).forEach((c) -> {
                            c.setEnabled(false);
                        });
                    }

                    if (compToShow != null) {
                        Arrays.stream(compToShow).forEach((c) -> {
                            c.setVisible(true);
                        });
                    }

                    if (compToHide != null) {
                        Arrays.stream(compToHide).forEach((c) -> {
                            c.setVisible(false);
                        });
                    }

                    // Runs after the other arrays and overrides their enabled state: a component
                    // in both compToEnable and this array ends disabled when the lookup failed.
                    if (compToEnableOnSuccess != null) {
                        Arrays.stream(compToEnableOnSuccess).forEach((c) -> {
                            c.setEnabled(success.contains(true));
                        });
                    }

                    if (success.contains(true)) {
                        // Unlike the single-component overload, the area gets the raw retrieved
                        // key, not a hex-encoded bookmark JSON.
                        identiconLabel.setIcon(IdentiColorHelper.getAvatarByString128Icon(qTeslaRetrivedKey));
                        areaToWrite.setText(qTeslaRetrivedKey);

                    } else {
                        areaToWrite.setText("");
                        identiconLabel.setIcon(defaultIcon);
                    }

                    spinner.setVisible(false);

                }
            };

            Thread t = new Thread(runnable);
            t.start();

        } catch (MalformedURLException ex) {
            Log.logStacktrace(Level.SEVERE, ex);
        }

    }

    /**
     * Fetches the text at apiURL followed by hexValue and, on status 200, enables compToEnable and
     * writes the text to areaToWrite unchanged, with no hash check; both updates are skipped when
     * compToEnable is null.
     */
    public static void retriveQTESLAAddrAsyncTransactionAsPost(String apiURL, final String hexValue, final JComponent compToEnable, final JTextArea areaToWrite) {

        try {
            final URL url = new URL(apiURL + hexValue);
            F.b(url.toString());

            final Runnable runnable = new Runnable() {
                public void run() {

                    CloseableHttpClient httpClient;
                    HttpPost request;
                    CloseableHttpResponse response;
                    HttpEntity entity;
                    ByteArrayOutputStream baos;

                    try {
                        httpClient = HttpClientBuilder.create().build();

                        request = new HttpPost(url.toString());

                        response = httpClient.execute(request);
                        F.b(response.toString());

                        entity = response.getEntity();
                        String retrivedText;
                        if (response.getStatusLine().getStatusCode() == 200) {
                            baos = new ByteArrayOutputStream();
                            response.getEntity().writeTo(baos);
                            retrivedText = baos.toString();
                            F.b(retrivedText);
                            baos.close();
                            if (compToEnable != null) {
                                try {
                                    compToEnable.setEnabled(true);
                                    areaToWrite.setText(retrivedText);
                                } catch (Exception e) {
                                    Log.logStacktrace(Level.SEVERE, e);
                                }

                            }

                        }

                        F.b(entity.getContentLength() + "");
                        F.b(response.getEntity().toString());

                    } catch (IOException ex) {
                        Log.logStacktrace(Level.SEVERE, ex);
                    }

                }
            };

            // runs synchronously on the caller's thread
            runnable.run();

        } catch (MalformedURLException ex) {
            Log.logStacktrace(Level.SEVERE, ex);
        }

    }

}
