/*
 * Checks what ShareWxpay sends to WeChat for each share request, read back from the extras of the
 * activity it starts. Test images are random-noise JPEGs written to the Activity's files
 * directory, and tests compare the decoded sizes of what was sent. The settings
 * WXPayShareImageMethod and WXPayCompress are changed only around plugin construction, which shows
 * the plugin reads them when created.
 */
package com.elravik.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareWxpayTest {
	private TestGame game;
	private ShareWxpay share;

	@Before
	public void setUp() throws Exception {
		// Resets plugin state and installs WeChat before creating the plugin.
		game = new TestGame();
		TestGame.installWeChat();
		share = new ShareWxpay(game.activity);
	}

	/** The request that share() sent to WeChat for these keys and values, or null when none went. */
	private SendMessageToWX.Req shared(String... keysAndValues) {
		// sentToWeChat drains the main thread first, so a request started from a posted task is
		// also seen.
		share.share(TestGame.table(keysAndValues));
		Bundle request = TestGame.sentToWeChat();
		return request == null ? null : new SendMessageToWX.Req(request);
	}

	private String imageFile(String name, int width, int height) throws Exception {
		int[] noise = new int[width * height];
		Random random = new Random(1);
		for (int i = 0; i < noise.length; i++) {
			// OR with Color.BLACK sets full alpha, so every pixel is opaque; seed 1 draws the same
			// image on each run.
			noise[i] = random.nextInt() | Color.BLACK;
		}
		Bitmap bmp = Bitmap.createBitmap(noise, width, height, Bitmap.Config.ARGB_8888);
		File file = new File(game.activity.getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file.getPath();
	}

	private static int[] size(byte[] image) {
		// Decodes only to read width and height.
		Bitmap bmp = BitmapFactory.decodeByteArray(image, 0, image.length);
		return new int[] { bmp.getWidth(), bmp.getHeight() };
	}

	@Test
	public void textGoesToChatTimelineOrFavourites() {
		// shareTo 0, 1 and 2 select chat session, timeline and favourites, in that order.
		int[] scenes = { SendMessageToWX.Req.WXSceneSession, SendMessageToWX.Req.WXSceneTimeline,
				SendMessageToWX.Req.WXSceneFavorite };
		for (int shareTo = 0; shareTo < 3; shareTo++) {
			SendMessageToWX.Req req = shared("shareTo", "" + shareTo, "mediaType", "0", "text", "hello");
			assertEquals(scenes[shareTo], req.scene);
			assertEquals("hello", ((WXTextObject) req.message.mediaObject).text);
		}
	}

	@Test
	public void imagesAreSentAsBytesWithAThumbnailFileOrOneScaledToTheAskedSize() throws Exception {
		String image = imageFile("image.jpg", 400, 200);
		// A given thumbImage file is sent at its own size, and the image as bytes at full size.
		SendMessageToWX.Req req = shared("shareTo", "1", "mediaType", "1", "imagePath", image,
				"thumbImage", imageFile("thumb.jpg", 100, 80));
		assertArrayEquals(new int[] { 400, 200 }, size(((WXImageObject) req.message.mediaObject).imageData));
		assertArrayEquals(new int[] { 100, 80 }, size(req.message.thumbData));

		// Without thumbImage, a 400 by 200 image gives a 127 by 127 thumbnail.
		req = shared("shareTo", "0", "mediaType", "1", "imagePath", image);
		assertArrayEquals(new int[] { 127, 127 }, size(req.message.thumbData));
		// thumbSize alone sets both sides and thumbSizeX is ignored; with thumbSizeY also given,
		// thumbSizeX and thumbSizeY set width and height (60 by 40).
		req = shared("shareTo", "0", "mediaType", "1", "imagePath", image, "thumbSize", "50", "thumbSizeX", "60");
		assertArrayEquals(new int[] { 50, 50 }, size(req.message.thumbData));
		req = shared("shareTo", "0", "mediaType", "1", "imagePath", image, "thumbSize", "50", "thumbSizeX", "60",
				"thumbSizeY", "40");
		assertArrayEquals(new int[] { 60, 40 }, size(req.message.thumbData));
	}

	@Test
	public void imagesAreSentByPathWhenTheSettingsSaySoAndUncompressed() throws Exception {
		// Image method 2 with compression off sends the path instead of bytes, and the thumbnail
		// file at its own 400 by 100 size.
		PluginHelper.getParamsInfo().put("WXPayShareImageMethod", "2");
		PluginHelper.getParamsInfo().put("WXPayCompress", "false");
		try {
			share = new ShareWxpay(game.activity);
		} finally {
			// Restored right after construction; the path still being sent shows the plugin keeps
			// the values it read.
			PluginHelper.getParamsInfo().put("WXPayShareImageMethod", "1");
			PluginHelper.getParamsInfo().put("WXPayCompress", "true");
		}
		String image = imageFile("image.jpg", 300, 150);
		SendMessageToWX.Req req = shared("shareTo", "0", "mediaType", "1", "imagePath", image,
				"thumbImage", imageFile("thumb.jpg", 400, 100));
		WXImageObject sent = (WXImageObject) req.message.mediaObject;
		assertEquals(image, sent.imagePath);
		assertNull(sent.imageData);
		assertArrayEquals(new int[] { 400, 100 }, size(req.message.thumbData));
	}

	@Test
	public void aLargePhotoIsSentAsBytesWhenTheSettingsLeaveOutTheImageMethodAndCompression() throws Exception {
		// remove returns the previous values so they can be put back; with both keys absent a 1600
		// by 1600 photo still goes as bytes at full size.
		String method = PluginHelper.getParamsInfo().remove("WXPayShareImageMethod");
		String compress = PluginHelper.getParamsInfo().remove("WXPayCompress");
		try {
			share = new ShareWxpay(game.activity);
		} finally {
			PluginHelper.getParamsInfo().put("WXPayShareImageMethod", method);
			PluginHelper.getParamsInfo().put("WXPayCompress", compress);
		}
		SendMessageToWX.Req req = shared("shareTo", "0", "mediaType", "1", "imagePath", imageFile("photo.jpg", 1600, 1600));
		assertArrayEquals(new int[] { 1600, 1600 }, size(((WXImageObject) req.message.mediaObject).imageData));
	}

	@Test
	public void musicVideoAndWebPagesCarryTheirUrlTitleTextAndThumbnail() throws Exception {
		// Music builds a 127 by 127 thumbnail from its image; a video's 254 by 127 thumbImage
		// arrives as 127 by 63, and a web page with neither image sends no thumbnail.
		String image = imageFile("cover.jpg", 1000, 500);
		String thumb = imageFile("thumb.jpg", 254, 127);
		SendMessageToWX.Req req = shared("shareTo", "0", "mediaType", "3", "url", "http://localhost/song",
				"title", "Song", "text", "Listen", "imagePath", image);
		assertEquals("http://localhost/song", ((WXMusicObject) req.message.mediaObject).musicUrl);
		assertEquals("Song", req.message.title);
		assertEquals("Listen", req.message.description);
		assertArrayEquals(new int[] { 127, 127 }, size(req.message.thumbData));

		req = shared("shareTo", "1", "mediaType", "4", "url", "http://localhost/clip", "title", "Clip",
				"text", "Watch", "thumbImage", thumb);
		assertEquals("http://localhost/clip", ((WXVideoObject) req.message.mediaObject).videoUrl);
		assertArrayEquals(new int[] { 127, 63 }, size(req.message.thumbData));

		req = shared("shareTo", "2", "mediaType", "2", "url", "http://localhost/page", "title", "Page", "text", "Read");
		assertEquals("http://localhost/page", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertEquals("Page", req.message.title);
		assertNull(req.message.thumbData);
	}

	@Test
	public void nothingIsSentForAMissingImageOrAnUnknownMediaType() {
		// A missing image file reports code 1 and sends nothing; an unknown mediaType sends
		// nothing and reports no result.
		assertNull(shared("shareTo", "0", "mediaType", "1", "imagePath", "/missing.jpg"));
		assertNull(shared("shareTo", "0", "mediaType", "5", "text", "hello"));
		assertEquals(Arrays.asList("1 image file is not exist"), game.results);
	}

	@Test
	public void weChatsAnswerReachesTheGameAndWhatThePluginSupports() {
		// shareResult hands WeChat's code and message on to the game's listener.
		ShareWxpay.shareResult(0, "share success");
		assertEquals(Arrays.asList("0 share success"), game.results);
		assertTrue(share.isFunctionSupported("share"));
		assertFalse(share.isFunctionSupported("like"));
		assertEquals("2.1.3_4.0.2", share.getPluginVersion());
		assertEquals("4.0.2", share.getSDKVersion());
	}
}
