/*
 * Checks the game's Facebook calls against the Facebook class. That class serves graph paths from
 * a JSON file named by the facebook.graph system property and adds requests and posts made through
 * its dialogs to that graph. Before each test, a graph is written with the user, two friends (only
 * Ann marked installed), a picture URL for Ann pointing at a local PNG, and three app requests.
 * Results reach the native log as ndkFacebook lines, which the tests await; sends and deletes that
 * the class refuses are expected to come back as 0.
 */
package com.torvono.MagicWingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvono.GameTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

public class FacebookTest extends GameTest
{
    @Before
    public void loadGraph() throws Exception
    {
        // A 2 by 1 image with two different pixels, so that its size and its first pixel's ARGB
        // value can be checked after the game decodes it.
        BufferedImage picture = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        picture.setRGB(0, 0, 0xffff0000);
        picture.setRGB(1, 0, 0xff0000ff);
        File png = File.createTempFile("picture", ".png");
        ImageIO.write(picture, "png", png);
        File graph = File.createTempFile("graph", ".json");
        // The three requests differ in message. The gift and the ask are expected to reach the
        // game as accept and ask requests, and the plain invite not at all.
        Files.writeString(graph.toPath(), "{\"me\": {\"id\": \"1\", \"name\": \"Me\"},"
                + "\"me/friends\": {\"data\": [{\"id\": \"2\", \"name\": \"Ann\", \"installed\": true}, {\"id\": \"3\", \"name\": \"Bob\"}]},"
                + "\"2/picture\": {\"data\": {\"url\": \"" + png.toURI() + "\"}},"
                + "\"me/apprequests\": {\"data\": [{\"id\": \"r3\", \"from\": {\"id\": \"3\", \"name\": \"Bob\"}, \"message\": \"Come and play Magic Wingdom with me!\"},"
                + "{\"id\": \"r1\", \"from\": {\"id\": \"2\", \"name\": \"Ann\"}, \"message\": \"Here is a 100 coins gift from me\"},"
                + "{\"id\": \"r2\", \"from\": {\"id\": \"3\", \"name\": \"Bob\"}, \"message\": \"Could you send me some coins?\"}]}}");
        // The Facebook constructor reads the file named here.
        System.setProperty("facebook.graph", graph.getPath());
    }
    
    @After
    public void clearGraph()
    {
        // Without this, a later test would load this graph; with the property unset, the graph
        // starts empty.
        System.clearProperty("facebook.graph");
    }
    
    @Test
    public void logInReportsAndTheNextLaunchRestoresTheSession() throws Exception
    {
        startGame();
        // Before sign-in there is no token, so there is no session.
        assertEquals(0, MagicWingdomActivity.IsFacebookLoggedIn());
        // authorize completes at once with a token valid for an hour.
        MagicWingdomActivity.FacebookLogIn();
        awaitLine("ndkFacebookDidLogin 1");
        assertEquals(1, MagicWingdomActivity.IsFacebookLoggedIn());
        
        // A second launch still reports a session, so the token and its expiry are kept across
        // launches.
        startGame();
        assertEquals(1, MagicWingdomActivity.IsFacebookLoggedIn());
    }
    
    @Test
    public void friendsListAndPictureReachTheGame() throws Exception
    {
        startGame();
        MagicWingdomActivity.FacebookRequestListOfFriends();
        awaitLine("ndkFacebookAddFriendsDone");
        List<String> lines = log();
        // Each friend line carries the friend's picture URL and name. It then has 1 for Ann, who
        // is marked installed, and 0 for Bob, whose entry has no installed key.
        assertEquals(List.of("ndkFacebookAddFriend https://graph.facebook.com/2/picture Ann 1 0 0 null",
                "ndkFacebookAddFriend https://graph.facebook.com/3/picture Bob 0 0 0 null", "ndkFacebookAddFriendsDone"),
                lines.subList(lines.size() - 3, lines.size()));
        
        // The picture reply points at the local PNG. The line gives its 2 by 1 size and its two
        // pixels, the first shown in ARGB.
        MagicWingdomActivity.FacebookRequestUserPic("2");
        awaitLine("ndkFacebookAddFriendPic 2 2 1 int[2]:ffff0000");
    }
    
    @Test
    public void appRequestsPassGiftsAndAsksAndAcceptingDeletesTheRequest() throws Exception
    {
        startGame();
        MagicWingdomActivity.FacebookCheckAppRequests();
        awaitLine("ndkFacebookAddAcceptRequest r1 2 Ann");
        awaitLine("ndkFacebookAddAskRequest r2 3 Bob");
        // The invite from Bob, r3, must not reach the game.
        assertFalse(log().toString().contains("r3"));
        
        // The first DELETE removes r1 from me/apprequests and reports 1. The second finds no
        // object with that id, so Facebook throws FacebookError and 0 is reported.
        MagicWingdomActivity.FacebookDeleteAppRequest("r1", 0);
        awaitLine("ndkFacebookOnAcceptCoinsResult 1");
        MagicWingdomActivity.FacebookDeleteAppRequest("r1", 0);
        awaitLine("ndkFacebookOnAcceptCoinsResult 0");
    }
    
    @Test
    public void requestDialogsAndWallPostReportWhetherTheyWereSent() throws Exception
    {
        MagicWingdomActivity activity = startGame().get();
        // A request dialog with no recipient completes without a request id, which reports 0.
        MagicWingdomActivity.FacebookSendCoinsToFriend("", 100);
        awaitLine("ndkFacebookOnSendCoinsResult 0");
        MagicWingdomActivity.FacebookSendCoinsToFriend("2", 100);
        awaitLine("ndkFacebookOnSendCoinsResult 1");
        MagicWingdomActivity.FacebookAskCoinsFromFriend("2");
        awaitLine("ndkFacebookOnAskCoinsResult 1");
        // The dialogs add each request with its message under 2/apprequests, which a direct GET
        // reads back.
        MagicWingdomActivity.FacebookInviteFriend("2");
        String sent = activity.facebook.request("2/apprequests", null, "GET");
        assertTrue(sent.contains("100 coins gift") && sent.contains("send me some coins") && sent.contains("play Magic Wingdom"));
        
        // An empty post completes without a post_id and reports 0. With text, the post is added
        // under me/feed.
        MagicWingdomActivity.FacebookPostToWall("");
        awaitLine("ndkFacebookOnWallPost 0");
        MagicWingdomActivity.FacebookPostToWall("High score!");
        awaitLine("ndkFacebookOnWallPost 1");
    }
}
