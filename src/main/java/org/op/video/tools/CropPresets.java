/*
 * Builds, on every call, a new flat list of crop presets for the given context, in a fixed order:
 * a generic group of aspect ratios, a separator entry, then one group per platform. Each group
 * node is made with the name-only constructor, so it has a 1:1 ratio and null info. Each group
 * node is added just before the children that name it as their parent. Nesting goes up to three
 * levels, as in Facebook, Shared Video, Landscape. Callers get both the list order and the parent
 * links to rebuild the hierarchy from.
 */
package org.op.video.tools;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;

public class CropPresets {

	/**
	 * A preset with this name and no parent is the separator entry in the list.
	 */
	public static final String SEP = "SEP";

	/**
	 * Info texts are appended after the ratio by getInfoString. Several presets share one text:
	 * INFO_FB_6 and INFO_FB_7 each serve three ad groups, while INFO_FB_10 and INFO_FB_11 hold the
	 * same text under separate constants.
	 */
	private static final String INFO_FB_1 = "min 600px wide (rec 1280x720), max 30 fps, max 120min, max 4GB, MP4 H.264";
	private static final String INFO_FB_2 = "rec 1280x720, max 30 fps, max 120min, max 4GB, MP4 H.264";
	private static final String INFO_FB_3 = "min 600x600, max 30 fps, max 120min, max 4GB, MP4 H.264";
	private static final String INFO_FB_4 = "min 600x316, max 30 fps, max 30sec, max 2.3GB, MP4 H.264";
	private static final String INFO_FB_5 = "min 600x600, max 30 fps, max 30sec, max 2.3GB, MP4 H.264";
	private static final String INFO_FB_6 = "min 600x316, max 30 fps, max 120min, max 4GB, MP4 H.264";
	private static final String INFO_FB_7 = "min 600x600, max 30 fps, max 120min, max 4GB, MP4 H.264";
	private static final String INFO_FB_8 = "min 600px wide (rec 1280x720), max 30 fps, max 120min (rec 2min), max 4GB, MP4 H.264";
	private static final String INFO_FB_9 = "min 600px wide (rec 720x1280), max 30 fps, max 120min (rec 2min), max 4GB, MP4 H.264";
	private static final String INFO_FB_10 = "min 600px wide, max 30 fps, max 15 sec, max 4GB, MP4 H.264";
	private static final String INFO_FB_11 = "min 600px wide, max 30 fps, max 15 sec, max 4GB, MP4 H.264";

	/**
	 * Instagram texts: one for each feed orientation, plus separate ones for carousel, stories and
	 * TV.
	 */
	private static final String INFO_INSTA_ALL = "max 30fps, max 60sec, max 4GB, MP4 H.264";
	private static final String INFO_INSTA_LS = "min 600x315, max 30fps, max 60sec, max 4GB, MP4 H.264";
	private static final String INFO_INSTA_SQ = "min 600x600, max 30fps, max 60sec, max 4GB, MP4 H.264";
	private static final String INFO_INSTA_PT = "min 600x750, max 30fps, max 60sec, max 4GB, MP4 H.264";
	private static final String INFO_INSTA_CAR_SQ = "min 600x600, max 1080x1080, max 30fps, max 60sec, max 4GB, MP4 H.264";
	private static final String INFO_INSTA_STOR = "min 600x1067, rec 1080x1980, max 15sec, max 4GB, MP4 H.264";
	private static final String INFO_INSTA_TV = "min 720x1280, rec 1080x1920, min 15 sec, max 10 min, max 650MB, MP4 H.264";

	/**
	 * Twitter video texts, one per orientation.
	 */
	private static final String INFO_TW_LS = "rec 1280x720, rec 30fps, max 60fps, max 512MB";
	private static final String INFO_TW_SQ = "rec 720x720, rec 30fps, max 60fps, max 512MB";
	private static final String INFO_TW_PT = "rec 720x1208, rec 30fps, max 60fps, max 512MB";

	/**
	 * Snapchat texts for the short and the long-form video entries.
	 */
	private static final String INFO_SNAP_10SEC = "rec 1080x1920, max 32MB, 3-10sec, MP4 H.264";
	private static final String INFO_SNAP_LONG = "rec 1080x1920, max 1GB, min 15sec, MP4 H.264";

	/**
	 * The single YouTube text, used only by the YouTube Video preset.
	 */
	private static final String INFO_YOUTUBE = "min 426x240, max 3840x2160, max 128GB, max 12hrs, MP4/MOV/WMV/WebM";

	/**
	 * Child names reused across groups. Because getInfoString prefixes the parent names, each one
	 * still renders distinctly, for example "Facebook Stories Landscape".
	 */
	private static final String LS = "Landscape";
	private static final String PT = "Portrait";
	private static final String SQ = "Square";

	public static List<CropPreset> getPresets(IContext ctx) {
		List<CropPreset> cps = new ArrayList<>();

		// The header name comes from the application's label lookup for "general". As a name-only
		// node it renders as 1:1 with no info part.
		CropPreset gen = new CropPreset(ctx, null, JavaApplication.getLabel("general"));
		cps.add(gen);
		// Generic ratios pass an empty info, and each landscape ratio here has its mirrored
		// portrait ratio further down, from 19:10 through 1:1 to 10:19.
		cps.add(new CropPreset(ctx, gen, "19:10", 19, 10, ""));
		cps.add(new CropPreset(ctx, gen, "16:10", 16, 10, ""));
		cps.add(new CropPreset(ctx, gen, "16:9", 16, 9, ""));
		cps.add(new CropPreset(ctx, gen, "5:4", 5, 4, ""));
		cps.add(new CropPreset(ctx, gen, "4:3", 4, 3, ""));
		cps.add(new CropPreset(ctx, gen, "3:2", 3, 2, ""));
		cps.add(new CropPreset(ctx, gen, "2:1", 2, 1, ""));
		cps.add(new CropPreset(ctx, gen, "1:1", 1, 1, ""));
		cps.add(new CropPreset(ctx, gen, "1:2", 1, 2, ""));
		cps.add(new CropPreset(ctx, gen, "2:3", 2, 3, ""));
		cps.add(new CropPreset(ctx, gen, "3:4", 3, 4, ""));
		cps.add(new CropPreset(ctx, gen, "4:5", 4, 5, ""));
		cps.add(new CropPreset(ctx, gen, "9:16", 9, 16, ""));
		cps.add(new CropPreset(ctx, gen, "10:16", 10, 16, ""));
		cps.add(new CropPreset(ctx, gen, "10:19", 10, 19, ""));

		// Separator entry: no parent, default 1:1 ratio, named SEP.
		cps.add(new CropPreset(ctx, null, SEP));

		// FACEBOOK
		CropPreset fb = new CropPreset(ctx, null, "Facebook");
		cps.add(fb);

		CropPreset fbimg = new CropPreset(ctx, fb, "Images");
		cps.add(fbimg);
		cps.add(new CropPreset(ctx, fbimg, "Profile Image", 1, 1, "min 180x180, appears on page as 170x170"));
		// Ratios may be given as pixel sizes without reducing them: 820:312 has the same value as
		// 205:78.
		cps.add(new CropPreset(ctx, fbimg, "Cover Photo", 820, 312, "820x312"));
		cps.add(new CropPreset(ctx, fbimg, "Shared Image", 1200, 630, "1200x630"));
		cps.add(new CropPreset(ctx, fbimg, "Shared Link", 1200, 628, "1200x628"));
		// The stored 16:9 matches the 1920x1080 named in the info.
		cps.add(new CropPreset(ctx, fbimg, "Event Image", 16, 9, "1920x1080"));

		CropPreset fbshare = new CropPreset(ctx, fb, "Shared Video");
		cps.add(fbshare);
		cps.add(new CropPreset(ctx, fbshare, LS, 16, 9, INFO_FB_1));
		cps.add(new CropPreset(ctx, fbshare, PT, 9, 16, INFO_FB_1));

		CropPreset fbdesk = new CropPreset(ctx, fb, "Desktop News Feed Link Video");
		cps.add(fbdesk);
		cps.add(new CropPreset(ctx, fbdesk, LS, 16, 9, INFO_FB_2));
		cps.add(new CropPreset(ctx, fbdesk, SQ, 1, 1, INFO_FB_3));

		CropPreset fbcarousel = new CropPreset(ctx, fb, "Carousel Video Ads");
		cps.add(fbcarousel);
		// Several Facebook ad groups use 19:10 for landscape rather than 16:9, and pair it with a
		// 1:1 square.
		cps.add(new CropPreset(ctx, fbcarousel, LS, 19, 10, INFO_FB_4));
		cps.add(new CropPreset(ctx, fbcarousel, SQ, 1, 1, INFO_FB_5));

		CropPreset fbcollmob = new CropPreset(ctx, fb, "Collection Video Ads (Mobile)");
		cps.add(fbcollmob);
		cps.add(new CropPreset(ctx, fbcollmob, LS, 19, 10, INFO_FB_6));
		cps.add(new CropPreset(ctx, fbcollmob, SQ, 1, 1, INFO_FB_7));

		CropPreset fbcanvas = new CropPreset(ctx, fb, "Canvas Video Ads Within News Feed (Mobile)");
		cps.add(fbcanvas);
		cps.add(new CropPreset(ctx, fbcanvas, LS, 19, 10, INFO_FB_6));
		cps.add(new CropPreset(ctx, fbcanvas, SQ, 1, 1, INFO_FB_7));

		CropPreset fbautoplay = new CropPreset(ctx, fb, "Autoplay Video Within Canvas Ad (Mobile)");
		cps.add(fbautoplay);
		cps.add(new CropPreset(ctx, fbautoplay, LS, 19, 10, INFO_FB_6));
		cps.add(new CropPreset(ctx, fbautoplay, SQ, 1, 1, INFO_FB_7));

		CropPreset fbslideshow = new CropPreset(ctx, fb, "Slideshow Video Ad");
		cps.add(fbslideshow);
		cps.add(new CropPreset(ctx, fbslideshow, LS, 16, 9, INFO_FB_8));
		cps.add(new CropPreset(ctx, fbslideshow, PT, 9, 16, INFO_FB_9));

		CropPreset fbstories = new CropPreset(ctx, fb, "Stories");
		cps.add(fbstories);
		cps.add(new CropPreset(ctx, fbstories, LS, 19, 10, INFO_FB_10));
		cps.add(new CropPreset(ctx, fbstories, PT, 9, 16, INFO_FB_11));

		// INSTAGRAM
		CropPreset insta = new CropPreset(ctx, null, "Instagram");
		cps.add(insta);

		CropPreset instavid = new CropPreset(ctx, insta, "Video / Video Ad");
		cps.add(instavid);
		cps.add(new CropPreset(ctx, instavid, LS, 16, 9, INFO_INSTA_LS));
		cps.add(new CropPreset(ctx, instavid, SQ, 1, 1, INFO_INSTA_SQ));
		// 04 and 05 are octal literals, and since both digits are below 8 they equal decimal 4 and
		// 5, giving 4:5.
		cps.add(new CropPreset(ctx, instavid, PT, 04, 05, INFO_INSTA_PT));

		// These three Instagram entries hang straight under the platform node with no subgroup, so
		// their rendered path holds two names.
		cps.add(new CropPreset(ctx, insta, "Carousel Video Ad (Square)", 1, 1, INFO_INSTA_CAR_SQ));
		cps.add(new CropPreset(ctx, insta, "Stories (Portrait)", 9, 16, INFO_INSTA_STOR));
		cps.add(new CropPreset(ctx, insta, "TV (Portrait)", 9, 16, INFO_INSTA_TV));

		// TWITTER
		CropPreset twitter = new CropPreset(ctx, null, "Twitter");
		cps.add(twitter);

		CropPreset twvid = new CropPreset(ctx, twitter, "Video");
		cps.add(twvid);
		cps.add(new CropPreset(ctx, twvid, LS, 16, 9, INFO_TW_LS));
		cps.add(new CropPreset(ctx, twvid, SQ, 1, 1, INFO_TW_SQ));
		cps.add(new CropPreset(ctx, twvid, PT, 9, 16, INFO_TW_PT));

		CropPreset twimg = new CropPreset(ctx, twitter, "Photo");
		cps.add(twimg);
		cps.add(new CropPreset(ctx, twimg, "Profile", 1, 1, "400x400"));
		// Header 3:1 matches 1500x500, and In-Stream 2:1 matches 440x220.
		cps.add(new CropPreset(ctx, twimg, "Header", 3, 1, "1500x500"));
		cps.add(new CropPreset(ctx, twimg, "In-Stream", 2, 1, "440x220"));

		// SNAPCHAT
		CropPreset snap = new CropPreset(ctx, null, "Snapchat");
		// Snapchat and YouTube have no subgroups; their presets sit directly under the platform
		// node.
		cps.add(snap);
		cps.add(new CropPreset(ctx, snap, "10-Second Video", 9, 16, INFO_SNAP_10SEC));
		// The long-form ad uses 9:19, taller than the 9:16 of the 10-second video.
		cps.add(new CropPreset(ctx, snap, "Long-Form Video Ad", 9, 19, INFO_SNAP_LONG));

		// YOUTUBE
		CropPreset yt = new CropPreset(ctx, null, "YouTube");
		cps.add(yt);
		cps.add(new CropPreset(ctx, yt, "Video", 16, 9, INFO_YOUTUBE));
		cps.add(new CropPreset(ctx, yt, "Channel Profile Image", 1, 1, "800x800"));
		// 2560:1440 reduces to 16:9, since both sides divide by 160, but it is kept in pixels to
		// match its info.
		cps.add(new CropPreset(ctx, yt, "Channel Cover Image", 2560, 1440, "2560x1440"));

		// Each call returns fresh objects bound to ctx, so changes to one returned list do not
		// reach another.
		return cps;
	}

}
