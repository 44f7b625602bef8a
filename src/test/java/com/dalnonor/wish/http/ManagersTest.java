/*
 * Runs one long scenario of AccountManager, UserManager and WishManager calls against the
 * StubServerRule server. Each call goes through answer, which hands the call a handler h and
 * yields the ActionResult for it. Sign-ins switch the acting user, so the order of steps matters.
 * Bob posts a photo wish; alice logs in, edits her profile, rocks, likes and comments on bob's
 * wish, then posts her own and lists wishes. Last, an unknown session is written to show a refused
 * call.
 */
package com.dalnonor.wish.http;

import static com.dalnonor.wish.StubServerRule.COMMENT;
import static com.dalnonor.wish.StubServerRule.COMMENTS;
import static com.dalnonor.wish.StubServerRule.PHOTO;
import static com.dalnonor.wish.StubServerRule.TEXT;
import static com.dalnonor.wish.StubServerRule.USER;
import static com.dalnonor.wish.StubServerRule.WISH;
import static com.dalnonor.wish.StubServerRule.WISHES;
import static com.dalnonor.wish.StubServerRule.answer;
import static com.dalnonor.wish.StubServerRule.photoFile;
import static com.dalnonor.wish.StubServerRule.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalnonor.web.bean.ActionResult;
import com.dalnonor.web.bean.CommentBean;
import com.dalnonor.web.bean.PhotoBean;
import com.dalnonor.web.bean.UserBean;
import com.dalnonor.web.bean.WishBean;
import com.dalnonor.wish.StubServerRule;
import com.dalnonor.wish.app.WishConfig;
import com.dalnonor.wish.cache.CacheManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;

/** Drives each kind of manager call through the stand-in server and reads the answers as the screens do. */
@RunWith(RobolectricTestRunner.class)
public class ManagersTest {
	@Rule
	public StubServerRule server = new StubServerRule();

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void managerCallsAreAnsweredByTheServer() throws Exception {
		signIn("bob", "460001");
		WishManager bobs = new WishManager(app);
		WishBean posted = answer(WISH, h -> bobs.postWish("a wish", null, null, null, false, null, 86400000L,
				Collections.singletonList(photoFile(640, 480)), h)).getData();
		assertEquals("bob", posted.getUser().getNickname());
		assertTrue(posted.isHasPhoto());
		PhotoBean photo = posted.getPhotos().get(0);
		assertEquals(640, photo.getWidth());
		assertEquals(480, photo.getHeight());
		// The thumbnail URL is PHOTO_URL plus suoUrl; a 200 response shows the uploaded photo is
		// served.
		HttpURLConnection served = (HttpURLConnection) new URL(WishConfig.PHOTO_URL + photo.getSuoUrl()).openConnection();
		assertEquals(200, served.getResponseCode());
		served.disconnect();

		UserBean alice = signIn("alice", "460002");
		AccountManager am = new AccountManager(app);
		// Logging in with the number alice signed in with returns her id; an unknown number is
		// refused.
		ActionResult<UserBean> login = answer(USER, h -> am.login(null, null, null, "460002", h));
		assertTrue(login.isStatus());
		assertEquals(alice.getId(), login.getData().getId());
		assertFalse(answer(USER, h -> am.login(null, null, null, "999", h)).isStatus());

		UserManager um = new UserManager(app);
		assertEquals("alice", answer(USER, h -> um.getUser(alice.getId(), h)).getData().getNickname());
		// modifyUser takes the gender as a char, and the returned bean gives it back as a String.
		UserBean modified = answer(USER, h -> um.modifyUser("alice2", 'f', null, null, h)).getData();
		assertEquals("alice2", modified.getNickname());
		assertEquals("f", modified.getGender());
		assertEquals(100, answer(PHOTO, h -> um.postProfilePhoto(photoFile(100, 80), h)).getData().getWidth());
		assertTrue(answer(TEXT, h -> um.feedback("an idea", "a@example.org", h)).isStatus());
		// Empty feedback with no contact is refused.
		assertFalse(answer(TEXT, h -> um.feedback("", null, h)).isStatus());

		WishManager wm = new WishManager(app);
		// Neither cached nor on the server: no cached copy, and the server says no.
		assertFalse(answer(WISH, h -> assertNull(wm.getWish(-1L, h))).isStatus());
		assertFalse(answer(COMMENT, h -> assertNull(wm.getComment(-1L, -1L, h))).isStatus());
		// Rocking gives alice bob's wish, at this point the only one not hers. A second rock finds
		// nothing and fails.
		WishBean rocked = answer(WISH, h -> wm.rockingWish(null, null, null, h)).getData();
		assertEquals(posted.getId(), rocked.getId());
		wm.setWishBean(rocked); // cached as RockingActivity does; getWish reads the cache
		assertEquals(1, rocked.getPhotos().size());
		assertFalse(answer(WISH, h -> wm.rockingWish(null, null, null, h)).isStatus());
		// Liking the same wish a second time is refused.
		assertTrue(answer(TEXT, h -> wm.likeWish(posted.getId(), h)).isStatus());
		assertFalse(answer(TEXT, h -> wm.likeWish(posted.getId(), h)).isStatus());
		CommentBean comment = answer(COMMENT, h -> wm.postComment("nice", posted.getId(), null, h)).getData();
		wm.setCommentBean(comment); // cached as CommentActivity does; getComment reads the cache
		assertEquals("alice2", comment.getUserBean().getNickname());
		assertNotNull(comment.getUserBean().getProfilePhoto());
		assertEquals("nice", answer(COMMENT, h -> wm.getComment(posted.getId(), comment.getId(), h)).getData().getContent());
		assertEquals(1, answer(COMMENTS, h -> wm.listComment(posted.getId(), 0, 20, false, h)).getData().size());
		CacheManager cache = CacheManager.getInstance(app);
		// This removes the comment from the cache only; cached reads then find nothing, while the
		// server still holds it.
		cache.removeCommentBean(posted.getId(), comment.getId());
		assertNull(cache.getCommentBean(posted.getId(), comment.getId()));
		assertEquals(0, wm.listCacheComment(posted.getId(), 0, 20).size());

		// The server's copy of the wish reflects alice's like and her one comment.
		WishBean detail = answer(WISH, h -> wm.getWish(posted.getId(), h)).getData();
		assertTrue(detail.isLiked());
		assertEquals(1, detail.getLikeCount());
		assertEquals(1, detail.getCommentCount());
		assertEquals(comment, detail.getComments().get(0));

		WishBean mine = answer(WISH, h -> wm.postWish("my wish", null, null, null, false, null, 1800000L, null, h)).getData();
		ActionResult<List<WishBean>> list = answer(WISHES, h -> wm.listWish(0, 20, true, h));
		// With the flag true, the message parses as a positive number.
		assertTrue(Long.parseLong(list.getMessage()) > 0);
		// Newest first: alice's wish, then bob's.
		assertEquals(mine, list.getData().get(0));
		assertEquals(posted, list.getData().get(1));
		// listMyWish holds only alice's own wish, and listRockedWish only the wish she rocked.
		assertEquals(Collections.singletonList(mine), answer(WISHES, h -> wm.listMyWish(0, 10, h)).getData());
		assertEquals(Collections.singletonList(posted), answer(WISHES, h -> wm.listRockedWish(0, 10, h)).getData());
		assertTrue(answer(TEXT, h -> wm.remove(posted.getId(), h)).isStatus());
		// After bob's wish is removed, only alice's remains listed.
		assertEquals(Collections.singletonList(mine), answer(WISHES, h -> wm.listWish(0, 20, false, h)).getData());

		// Writing an unknown session under alice's id makes a new manager's list call fail.
		am.writeFirst(String.valueOf(alice.getId()), "no-such-session");
		WishManager stranger = new WishManager(app);
		assertFalse(answer(WISHES, h -> stranger.listWish(0, 20, false, h)).isStatus());
	}
}
