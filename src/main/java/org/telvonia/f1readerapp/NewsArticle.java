/*
 * Turns a downloaded news page into a compact reader page for one of a fixed set of sites, which
 * getSiteID picks by finding known host fragments in the article URL. The constructor keeps two
 * views: original, the full page with a few site-specific style tweaks, and modified, built by
 * modifyWebsite. modifyWebsite cuts the article body out with cutString, applies that site's regex
 * clean-ups, then runs shared passes that drop links rejected by allowUrl, strip or protect
 * scripts and iframes, and wrap images in links to larger copies. Multi-page stories get a pager
 * from generatePager styled by getPagerStyle, while the static js flag and F1Reader.theme carry
 * script and light/dark choices across articles.
 */
package org.telvonia.f1readerapp;

import android.os.Build;
import android.util.Base64;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewsArticle {

    /**
     * The article address, public so callers can read it. It selects the site through getSiteID,
     * supplies page numbers for the pagers, and may be null, in which case the constructor only
     * builds a short notice.
     */
    public String urlString;
    /**
     * The page as received, passed through trim and then given a site-specific style or attribute
     * tweak by the constructor; for site 11 it is replaced by the reader page.
     */
    private String original;
    /**
     * The reader page produced by modifyWebsite; incMargins and decMargins later edit its body
     * margin rule in place.
     */
    private String modified;
    /**
     * Stays empty when the constructor returns early on missing input; otherwise it is set from
     * genBaseUrl and exposed through getBaseUrl.
     */
    private String baseUrl = "";
    /**
     * Records whether incMargins has widened the body margin, so hasIncMargins can report the
     * current state.
     */
    private boolean incMargins = false;
    /**
     * Static, so one value is shared by every article; modifyWebsite sets it to true whenever it
     * keeps an embed or script that needs JavaScript, and nothing in this class sets it back to
     * false.
     */
    static boolean js = false;

    /**
     * Builds both views at once. A null page or URL gives a short notice instead of an article;
     * otherwise the raw page goes through modifyWebsite and the stored original gets its tweak.
     * full_labels is passed through to choose word or arrow pager labels and full or short table
     * headers.
     */
    public NewsArticle(final String original, final String urlString, final boolean full_labels) {

        this.urlString = urlString;
        if (original == null || urlString == null) {
            // With a null URL the id -1 is used rather than calling getSiteID, since getSiteID
            // calls indexOf on its argument and would throw on null.
            this.original = F1Reader.getSiteName(urlString == null ? -1 : getSiteID(urlString)) + " website appears to be down";
            // In dark theme the notice is wrapped in a black page with white text, matching the
            // styling modifyWebsite gives articles; in light theme it stays plain text.
            if (F1Reader.theme != 0) {
                this.original = "<html><head><style type=\"text/css\">*{max-width:100%}body{margin:5 3 0 3;background:black;color:white}img{height:auto}</style></head><body>" + this.original + "</body></html>";
            }
            // Both views show the same notice, and baseUrl stays empty because the method returns
            // before genBaseUrl is reached.
            this.modified = this.original;

            return;
        }
        int siteID = getSiteID(urlString);

        // The trimmed copy is kept for the full-page view, while modifyWebsite below receives the
        // untrimmed page.
        this.original = trim(original);
        this.modified = modifyWebsite(original, urlString, siteID, full_labels);

        // Site 11 input is not HTML: case 11 of modifyWebsite uses the text as a title and builds
        // a thumbnail link, so the full view shows that reader page too. For sites 1, 22 and 25 a
        // style block is written in front of </head> to hide overlays, panels or navigation in the
        // full-page view.
        if (siteID == 11) {
            this.original = modified;
        } else if (siteID == 1) {
            this.original = this.original.replace("</head>", "<style type=\"text/css\">#meteringoverlay,#meteringfooter,.menuzord-menu {display:none!important}</style></head>");
        } else if (siteID == 22) {
            this.original = this.original.replace("</head>", "<style type=\"text/css\">.advertise-panel {background: none!important;display:none!important}</style></head>");
        } else if (siteID == 25) {
            this.original = this.original.replace("</head>", "<style type=\"text/css\">.main-navigation {background: none!important;display:none!important}</style></head>");
        } else if (siteID == 14) {
            // Removing the dir attribute lets the full page lay out left to right.
            this.original = this.original.replace("dir=\"rtl\"", "");
        } else if (siteID == 15) {
            // An inline style on the body element resets overflow to its initial value, and the
            // !important overrides any overflow rule in the page's own styles.
            this.original = this.original.replace("<body ", "<body style=\"overflow:initial!important\" ");
        }

        // Only reached for real input, so baseUrl always matches the site id used to build
        // modified.
        baseUrl = genBaseUrl(siteID);
    }

    public boolean hasIncMargins() {

        return incMargins;
    }

    /**
     * Widens the side margins by editing the body rule written at the top of modified: 'margin:5 3
     * 0 3' becomes 'margin:5 12 0 12'. It rewrites the first '3 0 3' in the text, so it expects
     * the default rule to still be there; decMargins undoes it.
     */
    public void incMargins() {

        incMargins = true;
        this.modified = this.modified.replaceFirst("3 0 3", "12 0 12");
    }

    /**
     * Restores the default margins by rewriting the first '12 0 12', which is the value incMargins
     * wrote, so it is meant to follow a call to incMargins.
     */
    public void decMargins() {

        incMargins = false;
        this.modified = this.modified.replaceFirst("12 0 12", "3 0 3");
    }

    private static String trim(String inText) {

        return inText.replace("(?sim)^\\s*?", "");
    }

    // Strips the page down to the article and cleans up its markup,
    // then wraps the result in a simple page
    static String modifyWebsite(final String original, String urlString, int siteID, boolean full_labels) {

        // workingStr is what lastTry and the final fallback read; only cases 1, 10 and 17 replace
        // it with a pre-cleaned copy, every other site leaves the raw page in it.
        String workingStr = original;
        // An empty string is the signal used throughout: cases try several end markers until one
        // gives text, and after the switch an empty result sends the page to lastTry.
        String modified = "";
        // A null or empty page skips all processing, so the method returns only the wrapper page
        // with an empty body.
        if (original != null && original.length() != 0) {

            String temp;
            Pattern p;
            Matcher m;

            // Each case cuts the article region between site-specific markers with cutString and
            // then applies regex clean-ups. The (?sim) prefix turns on dot-matches-newline,
            // multiline and case-insensitive matching, so .*? can span lines. Ids without a case
            // fall to default and are handled by lastTry.
            switch (siteID) {
                case 1:
                    // Autosport
                    workingStr = original.replaceFirst("(?sim)class=\"[^\"]*? socialbuttons ", "class=\"socialbuttons ");
                    // The first two attempts pass noEndMeansEmptyString as true, so a missing end
                    // marker gives an empty string and the next attempt runs instead of returning
                    // everything after the heading; the later attempts keep the rest of the page
                    // when their marker is missing.
                    modified = cutString(workingStr, "<h1", "<div id=\"ms-piano_article-prebanner", 0, false, false, true, false);
                    if (modified.equals(""))
                        modified = cutString(workingStr, "<h1", "<div class=\"ms-sponsored-content-bootom-container", 0, false, false, true, false); // Sponsored
                    if (modified.equals(""))
                        modified = cutString(workingStr, "<h1", "<div id=\"ms-article-nav", 0, false);
                    if (modified.equals(""))
                        modified = cutString(workingStr, "<div id=\"header\"", "<div id=\"newsplug\"", 0, false);
                    // The duplicate-image rule keeps one copy of an image repeated within 100
                    // characters and puts the text between first: '<img src="a.jpg"
                    // alt="x">cap<img src="a.jpg"/>' becomes 'cap<img src="a.jpg"/>'. Images
                    // holding their address in data-src get a plain src, and images inside
                    // noscript are unwrapped so they show without scripts.
                    modified = modified
                            .replaceAll("(?sim)<h1><a href=\"/f1.*?</a>", "<h1>")
                            .replaceAll("(?sim)border=\"1\"", "")
                            .replaceAll("(?sim)<div class=\"rightContent.*?<div id=\"article", "<div id=\"article")
                            .replaceAll("(?sim)<div class=\"socialbuttons.*?</div>", "")
                            .replaceAll("(?sim)<button[^>]*?class=\"[^\"]*?msnt-icon-button.*?</div>", "")
                            .replaceAll("(?sim)<i[^>]*?></i>", "")
                            .replaceAll("(?sim)<img[^>]*? data-src=\"([^\"]+?)\"[^>]*?>", "<img src=\"$1\"/>") // Broken Images
                            .replaceAll("(?sim)<div class=\"metering.*?</ul>\\s*?</div>", "") // Metering
                            .replaceAll("(?sim)<div class=\"article-fullwidth-gallery_nav.*?</div>", "") // Gallery Nav
                            .replaceFirst("class=\"byline\"", "style=\"display:inline;padding:0;\"")
                            .replaceFirst("(?sim)<li[^>]*?><a[^>]*?twitter.com.*?</li>", "")
                            .replaceFirst("(?sim)>RSS feed<", "><")
                            .replaceFirst("(?sim)>Formula 1 RSS feed<", "><")
                            .replaceFirst("(?sim)>Listen on Google podcast<", "><")
                            .replaceFirst("(?sim)>Listen on Apple podcast<", "><")
                            .replaceAll("(?sim)<h2", "<h3")
                            .replace(">By:<", ">By: <")
                            .replaceAll("(?sim)<noscript[^>]*>(<img.*?)</noscript>", "$1")
                            .replaceAll("(?sim)((<img src=\".*?\").*?>)(.{0,100})\\2", "$3$2") // Duplicate images
                            .replaceAll("(?sim)<svg.*?</svg>", "")
                            + "<style type=\"text/css\">.fa-ul {list-style-type:none;padding:0}.ms-article-author__item{display:flex}.hidden , .relatedContent{display:none}</style>";
                    break;
                case 2:
                    // Planetf1.com
                    modified = cutString(original, "<h1", "</section", 0, false);
                    if (modified.equals("")) {
                        modified = cutString(original, "<h1", "<section class=\"share", 0, false);
                    }
                    if (modified.equals("")) {
                        modified = cutString(original, "<h1", "</section", 0, false);
                    }
                    if (modified.equals("")) {
                        modified = cutString(original, "<h1", "</article", 0, false);
                    }
                    // Inline font family and size declarations are stripped so the reader's own
                    // styles apply, affiliate links and quiz scripts are removed, and empty
                    // paragraphs, spans and strong tags are dropped.
                    modified = "<style type=\"text/css\">.kwizly-quiz,.hidden,.flex-shrink-0 {display:none!important}</style>" + modified
                            .replaceAll("(?sim)background-color:#[a0-f9]{3,6}", "")
                            .replace("&nbsp;<a href=\"/rss", "<a href=\"/rss")
                            .replace("<p>&nbsp;</p>", "")
                            .replaceAll("(?sim)<img[^>]*? data-src=\"([^\"]+?)\"[^>]*?>", "<img src=\"$1\"/>")
                            .replaceAll("(?sim)<!--\\s+?<img.*?-->", "")
                            .replaceAll("(?sim)font-family:[^;^\"^'^>]+", "")
                            .replaceAll("(?sim)font-size:[^;^\"^'^>]+", "")
                            .replaceAll("(?sim)<div id=\"social_media.*?</div>", "")
                            .replaceAll("(?sim)<a href=\"https?://www.awin1.com.*?</\\s*a>", "")
                            .replaceAll("(?sim)<strong>\\s*(&nbsp;)?\\s*</strong>", "")
                            .replaceAll("(?sim)<script src=\"https://kwizly.*</script>", "")
                            .replaceAll("(?sim)<div class=\"my-5.*</div>", "")
                            .replaceAll("(?sim)<p[^>]*?>\\s*(&nbsp;)?\\s*</p>", "")
                            .replaceAll("(?sim)<hr\\s*?/>", "")
                            .replaceAll("(?sim)<span[^>]*?>\\s*(&nbsp;)?\\s*</span>", "")
                            .replaceAll("(?sim)<div class=\"single-article__tags.*?</div>", "");
                    break;
                case 3:
                    // ESPN F1
                    modified = cutString(original, "<h1 id=\"email_headline\"", "<h5>", 0, false);
                    modified = modified.replaceAll("(?sim)<img src=\"http://img.espngp.com/sidebar.*?>", ""); // ESPN ad image
                    // Images that keep their address in data-default-src are rebuilt as plain img
                    // tags with that address as src.
                    modified = modified.replaceAll("(?sim)<img[^>]+?data-default-src=\"([^\"]+?)\"[^>]*?>", "<img src=\"$1\" />"); // Fix up broken images
                    break;
                case 4:
                    // GPUpdate
                    modified = cutString(original, "<article id=\"topstory\"", "</article>", 0, false);
                    if (modified.equals("")) {
                        modified = cutString(original, "</h1>", "<div class=\"social\"", 0);
                    }
                    // Each img tag is closed as self-closing and followed by an empty span, so
                    // '<img src="a.jpg">' becomes '<img src="a.jpg"/><span></span>'.
                    modified = modified
                            .replaceAll("(<img [^>]+?)>", "$1/><span></span>")
                            .replaceAll(":22px", ":0px");
                    break;
                case 5:
                    // PitPass
                    modified = cutString(original, "<h1>", "<div id=\"articlelatestnews", 0, false);
                    if (!original.contains("<div id=\"articlelatestnews")) {
                        modified = cutString(original, "<h1>", "<div id=\"gallerycategories", 0, false);
                        if (!original.contains("<div id=\"gallerycategories")) {
                            modified = cutString(original, "<h1>", "<div id=\"articlerelatedarticles", 0, false);
                        }
                    }
                    modified = modified.replaceAll("(?sim)>NEWS STORY<br>", ">");
                    modified = modified.replaceAll("(?sim)>GALLERY PAGE<br>", ">");
                    modified = modified.replaceAll("(?sim)<b>here</b>", "here");
                    modified = modified.replaceAll("(?sim)pparticletable\" width=\"[0-9]+\"", "pparticletable\"");
                    // Width and height parameters embedded in image file names are removed so the
                    // name runs straight into its extension.
                    modified = modified.replaceAll("(?sim)@@fes_width&5E\\d+?@@fes_height%5E\\d+\\.", "."); // images
                    modified = modified.replaceAll("(?sim)@@fes_height%5E\\d+\\.", "."); // images
                    modified = modified.replaceAll("(?sim)<ul[^>]*?class=\"gensharelinks.*?</ul>", "");

                    // Gallery pages get the opposite treatment: a height parameter of 127 is
                    // written before .jpg in every source, so thumbnails ask for a small image.
                    if (!(modified.indexOf("id=\"gallerythumbnails") == -1)) {
                        modified = modified.replaceAll("(?sim)(src=\"[^\"]+?)\\.jpg\"", "$1@@fes_height%5E127.jpg\"");
                    }

                    // When the site's own page links are present they are cut away and replaced by
                    // the app's pager.
                    if (!(modified.indexOf("<p class=\"articlepagelinks\"") == -1) ||
                            !(modified.indexOf("<p class=\"gallerythumbnailspagelinks\"") == -1)) {

                        // Replace the site's page links with our own pager
                        String current_page = urlString.replaceFirst("(?sim)^.*?fes_page=([0-9]*?)(#1)?$", "$1");
                        // Starts at 2 so a story whose page links cannot be read still gets a
                        // two-page pager; each fes_page.value="N" in the text raises it to the
                        // largest N, and unparsable values are skipped.
                        int last_page = 2;
                        p = Pattern.compile("(?sim)fes_page\\.value=\"(\\d+?)\"");
                        m = p.matcher(modified);
                        while (m.find()) {
                            try {
                                int newPage = Integer.parseInt(m.group(1));
                                if (last_page < newPage) {
                                    last_page = newPage;
                                }
                            } catch (Exception ignored) {

                            }
                        }
                        // Anything longer than two characters is not a page number, so it falls
                        // back to page 1; this also limits page numbers to 99.
                        if (current_page.length() > 2) current_page = "1";

                        temp = last_page + "";
                        // With an empty start the 4-argument cutString keeps everything before the
                        // first link paragraph; when the marker is missing it returns the whole
                        // text, so each line is harmless on pages that have only one kind of page
                        // links.
                        modified = cutString(modified, "", "<p class=\"articlepagelinks\">", 0);
                        modified = cutString(modified, "", "<p class=\"gallerythumbnailspagelinks\">", 0);
                        modified = getPagerStyle() + modified;
                        modified += generatePager(5, current_page, temp, urlString, full_labels);
                    }
                    // Image paths that climb one folder are made absolute on the site's own host.
                    modified = modified.replace("../images/", "https://www.pitpass.com/images/");

                    // Lists become a two-column grid of centred images: items float left at half
                    // width and every odd item clears the float to start a new row.
                    modified = modified + "<style type=\"text/css\">ul {list-style-type:none;padding:0} li {float:left;width:50%;text-align: center;} li:nth-child(odd) {clear:both;} li img {width:98%} .clearfloats {clear:both} </style>";
                    break;
                // Cuts from <article to the article end comment when present, otherwise to the
                // hrblocklow divider, otherwise to the footer.
                case 6:
                    // f1technical
                    if (!(original.indexOf("<!-- Article End -->") == -1))
                        modified = cutString(original, "<article", "<!-- Article End -->", 0, false);
                    else if (!(original.indexOf("<div class=\"hr hrblocklow") == -1))
                        modified = cutString(original, "<article", "<div class=\"hr hrblocklow", 0, false);
                    else
                        modified = cutString(original, "<article", "<footer", 0, false);
                    modified = modified.replaceAll("class=\"list\" width=\"100%\"", "class=\"list\" width=\"99%\"");
                    // Gallery links with a year/album/name path are rewritten to point straight at
                    // that album's jpg, so following the link opens the picture.
                    modified = modified.replaceAll("(?sim)href=\"(/gallery/)(\\d{4}/[^/]+?/[^/^\"]+?)\"", "href=\"http://f1tcdn.net/$1var/albums/$2.jpg\"");
                    modified = modified.replaceAll("(?sim)<div class=\"intro-ad\".*?</div>", "");
                    break;
                case 7:
                    // Crash

                    modified = cutString(original, "(?sim)<h1[^>]*?>[^<]{3}", "<h2>Read More", 0, false, true, true, false);
                    if (modified.equals("")) {
                        modified = cutString(original, "(?sim)<h1[^>]*?>[^<]{3}", "<a href=\"#comments\"", 0, false, true, true, false);
                        if (modified.equals("")) {
                            modified = cutString(original, "(?sim)<h1[^>]*?>[^<]{3}", "<script", 0, false, true, false, false);
                        }
                    }

                    if (!(modified.indexOf("<div class=\"page-location\">") == -1)) {
                        // Takes the page number from a path shaped letters/digits/page/..., so
                        // '.../news/123456/2/title' gives '2'; a URL without that shape comes back
                        // whole and is reset to 1 further down.
                        String current_page = urlString.replaceFirst("(?sim)^.*?[a-z]{4,10}/[0-9]{1,10}/([0-9]{1,2})/.*$", "$1");
                        // The last page-location block is used; adding 26 moves the search inside
                        // its opening tag, and the one or two digits after 'of ' become the last
                        // page, so 'Page 2 of 4<' gives '4'.
                        int pagelocpos = modified.lastIndexOf("<div class=\"page-location\">");
                        temp = cutString(modified, "of ", "<", (pagelocpos != -1) ? pagelocpos + 26 : 0).replaceAll("(?sim)^([0-9]{1,2}).*$", "$1");

                        // If the block has a link labelled », the page number in its address
                        // replaces that value.
                        p = Pattern.compile("(?sim)href=\"/f1/[a-z]+?/\\d+?/(\\d+?)/[^\"]*?\">\u00bb<");
                        m = p.matcher(modified);
                        if (m.find()) {
                            temp = m.group(1);
                        }

                        if (current_page.length() > 2) current_page = "1";
                        // Drops the page-location block and everything after it before the pager
                        // is appended.
                        modified = cutString(modified, "", "<div class=\"page-location\">", 0);
                        modified = getPagerStyle() + modified;
                        modified += generatePager(7, current_page, temp, urlString, full_labels);
                    }

                    cutString(original, "(?sim)<article", "</article", 0, false, true, true, false);

                    // Image containers naming their picture in a resource attribute become img
                    // tags, data-src becomes src, img_300_webp paths become img_600_webp, and
                    // style attributes are removed. Links around images are unwrapped so the
                    // shared image pass later links each image to a larger copy.
                    modified = modified
                            .replaceAll("(?sim)<div [^>]*?resource=\"([^\"]*?)\"[^>]*?>", "<img src=\"$1\" />") // Fix up Broken Images
                            .replaceAll("(?sim)<br/>\\s*?<br/>\\s*?<br/>", "<br/><br/>")
                            .replaceAll("(?sim)<b>F1</b></a>.{0,50}?&raquo;", "")
                            .replaceAll("(?sim)<noscript[^>]*>(<img.*?)</noscript>", "$1")
                            .replaceAll("(?sim)<aside.*?</aside>", "")
                            .replaceAll("(?sim)/v2_large/", "/large_article/")
                            .replaceAll("(?sim)<span[^>]*?>\\s*(&nbsp;)?\\s*</span>", "")
                            .replaceAll("(?sim)data-src", "src")
                            .replaceAll("(?sim)<h2[^>]*?>[^/]*?\\.jpe?g</h2>", "")
                            .replaceAll("(?sim)<div class=\"social-bar.*?</div>", "")
                            .replaceAll("(?sim)<div class=\"social-.*?</div>", "")
                            .replaceAll("(?sim)img_300_webp", "img_600_webp")
                            .replaceAll("(?sim)class=\"[^\"]*?invisible", "style=\"display:none\" $0")
                            .replaceAll("(?sim)<div class=\"championship.*?</div>", "")
                            .replaceAll("(?sim)<div class=\"user-picture.*?</div>", "") // Profile picture url
                            .replaceAll("(?sim)<span class=\"count\".*?</span>", "") // Twitter comment count
                            .replaceAll("(?sim)<a class=\"twitter.*?</a>", "")
                            .replaceAll("(?sim)style=\".*?\"", "")

                            .replaceAll("(?sim)>crashtv:( |&nbsp;)?<", "")
                            .replaceAll("(?sim)>\\d{10,}<", "")
                            .replaceAll("(?sim)>Share on:<", "><")

                    .replaceAll("(?sim)<h1[^>]*?>", "<h1>")
                    .replaceAll("(?sim)<a [^>]*href=\"[^\"]*\"[^<]*<img", "<img")
                    .replaceAll("(?sim)(<img[^>]*?>)</a>", "$1")
                    .replaceAll("(?sim)<h2[^>]*?>Related Article.*?</div>\\s*</div>\\s*</div>\\s*</div>", "")
                            .replaceAll("(?sim)<span [^>]*?class=\"btn-one btn-comments\">.*?</span>", "") // Comment counts
                    ;

                    // Only on API level 24 (Android N) and later, and only when that video host's
                    // player is present: dummy player divs become iframes, which are then renamed
                    // keepframe inside a sized wrapper div. The new name escapes the later pass
                    // that deletes every <iframe, and it is turned back near the end of the
                    // method.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && modified.contains("brightcove.net/")) {
                        modified = "<style type=\"text/css\">.file-video-brightcove{width: 100%;padding-top: 57.5%;height: 0;overflow: hidden;position: relative;}</style>" + modified.replaceAll("(?sim)<div class=\"dummyPlayer\" src=\"([^\"]*?)\"[^>]*?>", "<iframe src=\"$1\" ></iframe><");
                        modified = modified.replaceAll("(?sim)<i(frame[^>]+?src=\"[^\"]+?brightcove.net[^\"]+?\".*?</iframe)>", "<div class=\"file-2video file-2video-brightcove\"><keep$1keep></div>");
                        modified = modified.replaceAll("(?sim)<keepframe ", "<keepframe webkitallowfullscreen allowfullscreen mozallowfullscreen style=\"width:100%;max-width:720px;min-height:220pt;height:40%;\" frameborder=\"0\"");
                        js = true;
                    }
                    // Images inside the article-info block are hidden by the appended style.
                    modified = modified + "<style type=\"text/css\">.article-info img {display:none}</style>";
                    break;
                case 8:
                    // BBC
                    modified = cutString(original, "<h1", "</article", 0, false);
                    if (!(modified.indexOf("<div data-component=\"topic-list") == -1))
                        modified = cutString(original, "<h1", "<div data-component=\"topic-list", 0, false);
                    if (!(modified.indexOf("<footer") == -1))
                        modified = cutString(original, "<h1", "<footer", 0, false);
                    if (!(modified.indexOf("<section") == -1))
                        modified = cutString(original, "<h1", "<section", 0, false);
                    if (modified.equals("")) {
                        modified = cutString(original, "<h1", "<h3", 0, false);
                    }
                    // Whatever remains is trimmed at the comments block; with that marker missing
                    // the text stays whole, and only an empty result triggers the <h3 cut of the
                    // original.
                    modified = cutString(modified, "", "<div id=\"view-comments", 0, false);
                    // The chain that follows swaps the {width} placeholders in image paths for 480
                    // and 976, turns lazy image divs into img tags, drops inline styles, share,
                    // contributor and section-tag blocks, and hides svg and aria-hidden elements
                    // through the appended style.
                    if (modified.equals("")) {
                        modified = cutString(original, "<h1", "<h3", 0, false);
                    }
            // Apostrophes between letters become &apos; entities.
            modified = "<style type=\"text/css\">ol,ul{list-style: none;padding: 0}li{display: inline-block;margin-right: 5px;}</style>" + modified.replaceAll("(?sim)([a-z])'([a-z])", "$1&apos;$2")
                    .replaceAll("(?sim)<noscript>\\s*<div class=\"warning\">\\s*(<img[^>]*>).*?</noscript>", "$1")
                    .replaceAll("(?sim)<div class=\"share-tools.*<!--\\[if IE\\]></span>", "")
                    .replaceAll("(?sim)<p class=\"sp-media-asset__smp-messag.*?</p>", "")
                    .replaceAll("(?sim)style=\"[^\"]*?\"", "")
                    .replaceFirst("<button.*?</button>", "")
                    .replaceAll("(?sim)<figure ","<figure style=\"margin:0\" ")
                    .replaceAll("(?sim)<div data-src=\"(.+?)\"[^>]+?class=\"[^\"]*?image[^\"]*?\".*?</div>", "<img src=\"$1\" />")
                    .replaceAll("(?sim)\\/\\{width\\}\\/","/480/")
                    .replaceAll("(?sim)\\/\\{width\\}\\{hidpi\\}\\/","/976/")
                    .replace("<p class=\"page-timestamp\">","") // Remove Last Updated Date
                    .replaceAll("(?sim)<noscript.*?</noscript>","")
                    .replaceAll("(?sim)>print<","><")
                    .replaceAll("(?sim)<div class=\"[^\"]*?contributor.*?</div>","")
                    .replaceAll("(?sim)<div class=\"[^\"]*?section-tag.*?</div>", "")
                    .replaceAll("(?sim)<ul data.*?</ul>","")
                    .replaceAll("(?sim)>Share this page<","><")
                    .replaceAll("(?sim)>From the section <","> <")
                    .replaceAll("(?sim) src=\"data:image[^>]*?data-src","src")
                    .replaceAll("(?sim)<img[^>]*soundsheader[^>]*?>", "")
                    .replaceAll("(?sim)<img[^>]*soundsfooter[^>]*?>", "")
                    + "<style type=\"text/css\">svg {display:none}[aria-hidden=true]{display: none}</style>"
                    ;
            break;
                case 9:
                    // Formula 1
                    modified = cutString(original, "<h1>", "<!-- Article End -->", 0, false);
                    modified = modified
                            .replaceAll("(?sim)<div class=\"comments\".*?</div>", "") // Clear bottom comments
                            .replaceAll("(?sim)<span class=\"category\".*?</span>", ""); // Remove category
                    break;
                case 10:
                case 17:
                    // Motorsport Week, F1 Times
                    workingStr = original.replaceAll("(?sim)h1>\\s+?<", "h4><");
                    // Ends at the tag list when the page has one, otherwise at the bottom share
                    // container.
                    modified = workingStr.indexOf("<div class=\"jeg_post_tags") != -1 ? cutString(workingStr, "<h1", "<div class=\"jeg_post_tags", 0, false) : cutString(workingStr, "<h1", "<div class=\"jeg_share_bottom_container", 0, false);
                    // Root-relative image sources are made absolute on the site's admin folder,
                    // matching genBaseUrl for site 10, style attributes are removed, and any image
                    // whose source mentions social, sharing, icon or comment words gets an empty
                    // source.
                    modified = modified
                            .replace("<h6><table width=\"100%\"><td valign=\"middle\" width=\"50%\"", "<h6><table width=\"100%\"><td valign=\"middle\" width=\"100%\"")
                            .replaceFirst("<h2", "<h3")
                            .replaceFirst(">Reset<", "><")
                            .replaceFirst("<button[^>]*reset.{0,100}?</button>", "")
                            .replaceFirst("h4><", "h1><")
                            .replaceFirst("valign=\"middle\" width=\"40%\"", "width=\"100%\"")
                            .replaceAll("cellspacing=\"0\"", "")
                            .replaceAll("(?sim)<br ?/?>\n</div>", "</div>")
                            .replaceAll("<thead>", "<tbody>")
                            .replaceAll("(?sim)<h2><a .*?</h2>", "")
                            .replaceAll("(?sim)style=\"[^\"]*?\"", "")
                            .replaceAll("(?sim)src=\"../img/Live.gif\"", "src=\"/live/img/Live.gif\" style=\"vertical-align: middle;height:30px;\"")
                            .replaceAll("(?sim)src=\"/", "src=\"https://www.motorsportweek.com/admin/")
                            .replaceAll("(?sim)<div class=\"jeg_share_top_container[^\"]*?\">\\s*?<div.*?</div>\\s*?</div>", "")
                            .replaceAll("(?sim)<div class=\"jeg_meta_comment.*?</div>", "")
                            .replaceAll("(?sim)<article class=\"jeg_post.*?</article>", "")
                            .replaceAll("(?sim)<div class=[\"']jnews_inline_related.*?</div>\\s*?</div>\\s*?</div>", "")
                            .replaceAll("(?sim)<div class=\"jeg_ad [^\"]*?\">\\s*?<div.*?</div>\\s*?</div>", "")
                            .replaceAll("(?sim)<div class=\"meta_right[^\"]*?\">\\s*?<div.*?</div>\\s*?</div>", "")
                            .replaceAll("(?sim)data-src", "src")
                            .replaceAll("(?sim)<img [^<^>]*?src=\"[^\"^<^>]*?(social|facebook|pinterest|twitter|instagram|icon|comment)[^\"^<^>]*?\"", "<img src=\"\" style=\"display:hidden!important\"") // Remove Social Images, replace with Empty Image
                    ;

                    // Inline SVG placeholders carry the real image address inside their data. Each
                    // one is Base64-decoded, URL-decoded as UTF-8, an http(s) address ending in
                    // jpg, jpeg or png is pulled out of it, and the whole src is replaced; a
                    // failure on one image is printed and that image is left unchanged.
                    p = Pattern.compile("(?sim)<img [^<^>]*?src=\"data:image/svg\\+xml;u=([^;^\"^<^>]+)[^\"^<^>]*?\"");
                    m = p.matcher(modified);
                    if (!m.matches()) {
                        p = Pattern.compile("(?sim)<img [^<^>]*?src=\"data:image/svg\\+xml;base64,([^\"]+?)\"");
                        m = p.matcher(modified);
                        while (m.find()) {
                            byte[] decoded = Base64.decode(m.group(1), Base64.DEFAULT);
                            try {
                                temp = URLDecoder.decode(new String(decoded), "utf-8");
                                temp = temp.replaceAll("(?sim).*(https?://.+?\\.(jpe?g|png)).*", "$1");
                                modified = modified.replace(m.group(), "<img src=\"" + temp + "\"");
                            } catch (Exception e) {
                                System.out.println(e.toString());
                            }
                        }
                    }
                    while (m.find()) {
                        byte[] decoded = Base64.decode(m.group(1), Base64.DEFAULT);
                        try {
                            temp = URLDecoder.decode(new String(decoded), "utf-8");
                            modified = modified.replace(m.group(), "<img src=\"" + temp + "\"");
                        } catch (Exception e) {
                            System.out.println(e.toString());
                        }
                    }

                    // Where a link points at a jpg and an img follows within 100 characters, the
                    // img takes that jpg as its source; sources ending in Custom.jpg get the
                    // -750x375 variant, and display-style news links are switched to the id form.
                    modified = modified.replaceAll("(?sim)<a href=\"([^\"]+?\\.jpg)\"(.{0,100})<img[^>]*?src=\".*?\"", "<a href=\"$1\"$2<img src=\"$1\"") // Broken Images
                            .replaceAll("(?sim)src=\"([^\"]+?Custom)\\.jpg\"", "src=\"$1-750x375.jpg\"") // More Broken Images
                            .replaceAll("(?sim)/news/display/", "/news/id/")
                            .replaceAll("</thead>", "")
                            .replaceAll("width=\"100%\"", "style=\"width:100%\"")
                            .replaceAll("(?sim)<div class=\"social.*?<div class=\"article", "<div class=\"article")

                    ;
                    break;
                case 11:
                    // Youtube
                    String videoId = urlString.substring(31, 42);
                    // The page text becomes the title, and the video's thumbnail is drawn as the
                    // background behind the play-button image; that image has a relative path,
                    // which resolves against the asset folder genBaseUrl gives site 11.
                    modified = "<h1>" + original + "</h1><br/>" +
                            "<center><a href=\"" + urlString + "\">" +
                            "<img style=\"background:url(https://i3.ytimg.com/vi/" + videoId + "/0.jpg);background-size:360px 270px;\" " +
                            "src=\"yt_play_button.png\" /></a></center>";
                    break;
                case 12:
                    // F1 Pulse
                    modified = cutString(original, "<h1>", "<g:plusone", 0, false);
                    modified = modified
                            .replaceAll("<table([^>]*?image_table[^>]*>)", "<div>")
                            .replaceAll("</table>", "</div>")
                            .replaceAll("(<img[^>])*?style=\"[^\"]*?", "$1");
                    break;
                case 13:
                    // MANIPEF1
                    modified = cutString(original, "<div id=\"content\">", "<!-- Article End -->", 0);
                    break;
                case 14:
                    // F1 Zone
                    modified = cutString(original, "<h1", "<div class=\"postmeta\">", 0, false);
                    // Lazy-loading images are dropped, table header labels lose their div
                    // wrappers, and a final <br /> with trailing whitespace is cut.
                    modified = modified.replaceAll("(?sim)<img class=\"lazy lazy-hidden.*?>", ""); // Remove broken Images
                    modified = modified
                            .replace("<div>Number</div>","Number")
                            .replace("<div>Position</div>","Position")
                            .replaceAll("(?sim)<br />\\s+$","") // Cuts last line line break
                    ;
                    break;
                case 15:
                    // Sky Sports
                    modified = cutString(original, "<h1", "<em>Find out more", 0, false, false, true, false);
                    if (modified.equals("")) {
                        modified = cutString(original, "<h1", "<div class=\"site-wrap", 0, false, false, true, false);
                    }
                    if (modified.equals("")) {
                        modified = cutString(original, "<h1", "<div class=\"around-sky-wrap", 0, false);
                    }
                    // The end is then chosen by which marker exists, in order: widget container,
                    // recommendation module, comment module, each time re-cutting the original
                    // from '<h1 '.
                    if (!(modified.indexOf("<div class=\"article__widge-container") == -1)) {
                        modified = cutString(original, "<h1 ", "<div class=\"article__widge-container", original.lastIndexOf("<div class=\"article__widge-container"), false);
                    } else if (!(original.indexOf("<div class=\"outbrain-module\"") == -1)) {
                        modified = cutString(original, "<h1 ", "<div class=\"outbrain-module\"", 0, false);
                    } else if (!(original.indexOf("<div id=\"livefyre") == -1)) {
                        modified = cutString(original, "<h1 ", "<div id=\"livefyre", 0, false);
                    }
                    // If all of that left nothing, the cut ends at the block header title when
                    // present, otherwise at the related-links widget.
                    if (modified.equals("")) {
                        if (!(original.indexOf("<h3 class=\"block-header__title") == -1)) {
                            modified = cutString(original, "<h1", "<h3 class=\"block-header__title", 0, false);
                        } else {
                            modified = cutString(original, "<h1", "<div class=\"widge-related-links", 0, false);
                        }
                    }

                    // The 4-argument cutString skips the start marker, so temp holds only the
                    // og:image address; it becomes the hero image for galleries and videos, since
                    // their own players are removed below.
                    temp = cutString(original, "<meta property=\"og:image\" content=\"", "\"", 0);
                    if (temp.length() != 0) {
                        if (!(original.indexOf("<div class=\"v5-gallery enable-gallery") == -1)) {
                            // replaceAll returns the whole text when the gallery pattern does not
                            // match, so only a short result such as '660x350' (7 characters) is
                            // accepted as a size to put in place of 150x150.
                            String gallerySize = modified.replaceAll("(?sim).*<div class=\"v5-gallery enable-gallery.{0,100}size=([0-9]+x[0-9]+).*", "$1");
                            if (gallerySize.length() < 8) {
                                temp = temp.replaceAll("150x150", gallerySize);
                            }
                            modified = modified.replaceFirst("(?sim)<div class=\"v5-art-hero\">", "<img src=\"" + temp + "\"/>");
                        } else if (!(original.indexOf("<div class=\"v5-art-hero art-hero-vid") == -1)) {
                            // For a video hero the 660x350 version of the image takes the place of
                            // the video container's opening tag.
                            temp = temp.replaceAll("150x150", "660x350");
                            modified = modified.replaceFirst("(?sim)<div class=\"v5-art-hero art-hero-vid\" id=\"video\">", "<img src=\"" + temp + "\"/></br>");
                        }
                    }

                    // Headings move one level down, h3 to h4 before h2 to h3 so nothing is moved
                    // twice; 2048w and 1024w srcset widths are dropped, 768x432 images are asked
                    // for at 1600x900, and every http: becomes https:.
                    modified = modified
                            .replaceAll("(?sim)<ul class=\"social-list.*?</ul>", "")
                            .replaceAll("(?sim)<li class=\"sdc-site-share.*?</li>", "")
                            .replaceAll("(?sim)<form.*?</form>","")
                            .replaceAll("(?sim)<svg.*?</svg>", "") // social icons
                            .replaceAll("(?sim)<video.*?</video>", "") // Videos
                            .replaceAll("(?i)<img[^>]*?data-src=[^>]*?>", "") // removes thumbnails
                            .replaceAll("(?i)<noscript>", "<div>")
                            .replace("<h3","<h4")
                            .replace("<h2","<h3")
                            .replace(" 2048w", "")
                            .replace(" 1024w", "")
                            .replace("768x432", "1600x900")
                            .replace("<figure", "<div")
                            .replaceAll("(?sim)<div class=\"widge-liveonsky.*?</div>[\\s]*?</div>", "")
                            .replaceAll("(?sim)<div class=\"article__widge-container\">.*?</div>[\\s]*?<p>", "")
                            .replaceAll("(?sim)<div class=\"article__widge-container\">.*?</div>[\\s]*?</div>", "")
                            .replaceAll("(?sim)<img[^>]+?660x50[^>]+?>", "")
                            .replaceAll("(?sim)<img[^>]+?play\\.png[^>]+?>", "")
                            .replaceAll("(?sim)<img[^>]+?roadblock[^>]+?>", "")

                            .replaceAll("(?sim)<div[^>]+?property=\"caption.*?</div>", "")
                            .replaceAll("(?sim)<div[^>]+?property=\"associatedMedia.*?</div>[\\s]*?</div>[\\s]*?</div>[\\s]*?</div>[\\s]*?</div>[\\s]*?</div>[\\s]*?</div>", "")
                            .replaceAll("(?sim)<div[^>]+?widge-related-links.*?</div>", "")
                            .replaceAll("(?sim)<ul class=\"art-betlink.*?</ul>", "")
                            .replaceAll("(?sim)<span class=\"icon icon--play.*?</span>", "")
                            .replaceAll("(?sim)<span class=\"[^\"]*?duration.*?</span>", "")
                            .replaceAll("(?sim)http:", "https:")
                    ;

                    // On API level 21 and below, image sources are turned back from https to http,
                    // undoing the upgrade just made for those older versions.
                    modified = "<style type=\"text/css\">.div[class^='sdc-site-trending'], div[class*=' sdc-site-trending']{display:none}</style>" +
                            ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) ? modified.replaceAll("(?sim)src=\"https", "src=\"http") : modified);
                    break;
                case 16:
                    // The Checkered Flag
                    modified = cutString(original, "<div id=\"post", "</article>", 0, false);
                    if (modified.equals("")) {
                        modified = cutString(original, "<h1", "</article>", 0, false);
                    }
                    if (!modified.equals("")) {
                        modified = cutString(modified, "", "<footer", 0, false);
                    }
                    if (!modified.equals("")) {
                        modified = cutString(modified, "", "<div class=\"post-tags", 0, false);
                    }

                    if (!(modified.indexOf("<div class=\"post-page-links") == -1)) {
                        // Adding 26 moves the search past most of the marker, so pageLinks holds
                        // just the page-link block up to its first </div.
                        int pagelocpos = modified.indexOf("<div class=\"post-page-links");
                        String pageLinks = cutString(modified, "", "</div", (pagelocpos != -1) ? pagelocpos + 26 : 0);
                        // The last number in a span is taken as the last page and the first one
                        // preceded by a space as the current page; with no spans the pager shows
                        // page 1 of 2.
                        p = Pattern.compile("(?sim)<span>(\\d+)</span>");
                        m = p.matcher(pageLinks);
                        String last_page = "2";
                        while (m.find()) {
                            last_page = m.group(1);
                        }

                        p = Pattern.compile("(?sim) <span>(\\d+)</span>");
                        m = p.matcher(pageLinks);
                        String current_page = "1";
                        if (m.find()) {
                            current_page = m.group(1);
                        }
                        if (current_page.length() > 2) current_page = "1";

                        // Removes the page-link block and everything after it, then puts the pager
                        // style in front and the pager at the end.
                        modified = cutString(modified, "", "<div class=\"post-page", 0);
                        modified = getPagerStyle() + modified;
                        modified += generatePager(16, current_page, last_page, urlString, full_labels);
                    }
                    // Lazy images with a data placeholder get a fixed inline data image before
                    // data-src becomes src. width and height are renamed width2 and height2, which
                    // HTML does not recognise, so fixed sizes stop applying; font, colour and
                    // background values up to set lengths are removed while the closing ';' or
                    // quote is kept.
                    modified = modified
                            .replace("> | <", "><")
                            .replaceAll("(?sim)<a class=\"entry-comments.*?</a>","")
                            .replaceAll("(?sim)<h2", "<h4")
                            .replaceAll("(?sim)</h2", "</h4")
                            .replaceAll("(?sim)<img [^>]*?lazy[^>]*? src=\"data[^\"]*?\"", "<img src=\"data:image/gif;base64,R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==\"")
                            .replaceAll("(?sim) width="," width2=")
                            .replaceAll("(?sim) height=", " height2=")
                            .replaceAll("(?sim)data-src=", "src=")
                            .replaceAll("(?sim) src=\"[^\"]*?holder.png\"", "") // Placeholder Images
                            .replaceAll("(?sim) class=\"penci-hide", " style=\"display:none\" class=\"penci-hide")
                            .replaceAll("(?sim)color: ?[a0-f9]{6}(;)?", "color:000$1") // Almost invisible text
                            .replaceAll("(?sim)<hr [^>]*?>", "") // Line underneath published date
                            .replaceFirst("(?sim)<div id=\"article-actions.*?</div>","") // Article Action Buttons
                            .replaceFirst("(?sim)<a href=\"([^\"]*)/\" class=\"post-date updated\"", "<a href=\"\" class=\"post-date updated\"") // Date without link
                            .replaceFirst("(?sim)<h3>Related posts:</h3>.*?</div>","") // Related Posts
                            .replaceFirst("(?sim)<div class=\"social-share.*?</div>","") // Social Buttons
                            .replaceFirst("(?sim)<div class=\"post-tags.*?</div>","") // Post Tags
                            .replaceAll("(?sim)font-size: ?[^\\s^\"^;]{0,10}([;\"])", "$1")
                            .replaceAll("(?sim)background: ?[^\\s^\"^;]{0,15}([;\"])", "$1")
                            .replaceAll("(?sim)color: ?[^\\s^\"^;]{0,15}([;\"])", "$1")
                            .replaceAll("(?sim)font-family: ?[^\\s^\"^;]{0,30}([;\"])","$1")
                    ;
                    break;
                case 18:
                    // James Allen on F1
                    modified = cutString(original, "<div class=\"mainTitle", "<div class=\"newsRight", 0, false)
                            .replaceFirst("(?sim)>\\s+?([^<]*?)\\s+?<", "><h1>$1</h1><")
                            .replaceAll("(?sim)>Back to previous<", "><")
                            .replaceAll("(?sim)>\\d+ comments<", "><")
                            .replaceFirst("(?sim)<div class=\"maintTitleCat.*?</div>","")
                    ;
                    break;
                case 19:
                    //Racefans, F1Fanatic
                    modified = cutString(original, "<article", "<ul class=\"lcp_catlist", 0, false, false, true, false);
                    if (modified.equals("")) {
                        modified = cutString(original, "<article", "<div class=textcolumns", 0, false, false, true, false);
                    }
                    if (modified.equals("")) {
                        modified = cutString(original, "<article", "<p><small><em>", 0, false, false, true, false);
                    }
                    if (modified.equals("")) {
                        modified = cutString(original, "<article", "<div class=\"sharebuttons", 0, false);
                    }
                    modified = modified
                            .replace("<h2", "<h1")
                            .replace("</h2", "</h1")
                            .replaceFirst("(?sim)(<h1[^>]*?><a )href=\"[^\"]+?\"", "$1")
                            .replaceFirst("<h4>[^<]+?</h4>\\s+?(<p>)?$", "")
                            .replace("<span", " <span")
                            .replaceAll("(?sim)class=\"updated\"", "style=\"display:none\"")
                            .replaceAll("(?sim)class=\"[^\"]*?divider[^\"]*?\"", "style=\"display:none\"") // Divider
                            .replaceAll("(?sim)>\\d+ comments?<", "><")
                            .replaceAll("(?sim)>\\no comments yet<", "><")
                            .replaceAll("(?sim)<strong><a href[^>]*?>Browse[^<]*?</a></strong>", "")
                    ;
                    break;
                case 20:
                    //Espn
                    int feedPos = original.indexOf("<section id=\"article-feed");
                    modified = cutString(original, "<h1", "<footer", feedPos, false);
                    if (modified.equals("")) {
                        modified = cutString(original, "<h1", "</article", feedPos, false);
                    }

                    String permalink = cutString(original, "<meta property=\"og:image\" content=\"", "\"", 0).replace("%2F", "/").replaceAll("(?sim)/[^/]*$", "").replaceAll("https?://[^/]+?/","");

                    // Picture <source> tags become img and srcset forms become src; then img tags
                    // with no src attribute at all are removed by the lookahead pattern, an image
                    // repeated right after itself is kept once, and live-blog embed divs become
                    // 2000-pixel-high iframes for the event number.
                    modified = modified
                            .replaceAll("(?sim)<figure [^>]*data-video.*?</figure>","")
                            .replaceAll("(?sim)<h1>Editor.{0,10}Picks</h1>","")
                            .replaceAll("(?sim)<h2", "<h3")
                            .replace("<figure", "<div")
                            .replace("</figure", "</div")
                            .replaceAll("(?sim)<aside[^>]*?editorial.*?</aside>","")
                            .replaceAll("(?sim)<aside[^>]*?track.*?</aside>","")
                            .replaceAll("<source ", "<img ")
                            .replaceAll("data-srcset=", "src=")
                            .replaceAll("(?sim)<img\\s*?srcset", "<img src")
                            .replace(">Follow on Twitter<", "><")
                            .replaceAll("(?sim)<ul class=\"authors\".*?</li>\\s*</ul>", "")
                            .replaceAll("(?sim)<ul.*?</ul>","")
                            .replaceAll("(?sim)(\\d\\.jpg)&[^\"]+?\"", "$1\"")
                            .replaceAll("(?sim)<span class=\"timestamp\">.*?</span>", "") // Time Stamp
                            .replaceAll("(?sim)<img src=\"http://img.espngp.com/sidebar.*?>","") // ESPN ad image
                            .replaceAll("(?sim)<img(?=\\s|>)(?!(?:[^>=]|=(['\"])(?:(?!\\1).)*\\1)*?\\ssrc=['\"])[^>]*>","") // Images without a src
                            .replaceAll("(?sim)media=\"\\((min|max).*?\"","")
                            .replaceAll("(?sim)(<img.*?>)\\s*?\\1","$1")
                            .replaceAll("(?sim)<div [^>]*?class=\"scrbbl-embed\" [^>]*?data-src=\"/event/(\\d+)[^\"]*?\"[^>]*?>","<iframe width=\"100%\" height=\"2000px\" frameborder=\"0\" allowtransparency=\"true\" scrolling=\"yes\"src=\"http://embed.scribblelive.com/Embed/v7.aspx?Id=$1\"></iframe>")
                            + "<style type=\"text/css\">.article-meta,.content-reactions{display:none!important}</style>";
                    break;
                case 21:
                    // Motorsport.com
                    modified = cutString(original, "<h1", "<form method=\"post\"", 0, false, false, true, false);
                    if (modified.equals("")) {
                        modified = cutString(original, "<h1", "<div class=\"contentNavig news\">", 0, false);
                    }
                    modified = modified
                            .replaceAll("(?sim)>\\s*get alerts\\s*<", "><")
                            .replaceAll("(?sim)<div class=\"shareBox.*?</div>\\s*</div>\\s*</div>", "")
                            .replaceAll("(?sim)<div class=\"inarticleSmallResAd.*?</div>", "")
                            .replaceAll("(?sim)<div class=\"shareTrendWrapper.*?</div>", "")
                            .replaceAll("(?sim)<span class=\"viewsCount.*?</span>", "")
                            .replaceAll("(?sim)>views<", "><")
                            .replaceAll("(?sim)<h2", "<h4")
                            .replaceAll("(?sim)</h2", "</h4")
                            .replaceAll("(?sim)<div class=\"item\">.*?</div>", "")
                            .replaceAll("(?sim)<a [^>]*>\\s*(<img[^>]+?/>)\\s*</a>", "$1")
                    ;
                    break;
                case 22:
                    // GP Fans
                    modified = cutString(original, "<h1 class=\"article", "(?sim)<div class=\"comments", 0, false, false, true, false);
                    if (modified.equals(""))
                        modified = cutString(original, "<h1 class=\"article", "<div class=\"topCsomments", 0, false, false, false, true);
                    if (!modified.equals(""))
                        modified = cutString(modified, "",  "(?sim)<div class=\"[\"^]*?right-panel", 0, false, false, false, false);
                    if (!modified.equals(""))
                        modified = cutString(modified, "",  "(?sim)<div class=\"[\"^]*?topComments", 0, false, false, false, false);
                    if (!modified.equals(""))
                        modified = cutString(modified, "",  "(?sim)<div class=\"[\"^]*?comments", 0, false, false, false, false);
                    if (!modified.equals(""))
                        modified = cutString(modified, "",  "(?sim)<!--- Comments --->", 0, false, false, false, false);
                    if (!modified.equals(""))
                        modified = cutString(modified, "",  "(?sim)<div id=\"[\"^]*?footer", 0, false, false, false, false);
                    if (!modified.equals(""))
                        modified = cutString(modified, "",  "(?sim)<h2>Related", 0, false, false, false, false);

                    modified = modified
                            .replaceAll("(?sim)class=\"copyright\"", "style=\"display:none\"")
                            .replaceAll("(?sim)<p><strong>MORE.*?</p>", "")
                            .replaceAll("(?sim)<p><a class=\"related\".*?</p>", "")
                            .replaceAll("(?sim)<form><input.*?</form>", "")
                            .replaceAll("(?sim)<span class=\"aantalstemmen.*?</span>", "")
                            .replaceAll("(?sim)<span class=\"totalvote.*?</span>", "")

                            .replaceAll("(?sim)<div class=\"recirculation.*?</div>", "")
                            .replaceAll("(?sim)<div class=\"row relatednews.*?</div>", "")
                            .replaceAll("(?sim)<p><strong>VIDEO.*?</p>", "")
                            .replaceAll("(?sim)<label[^>]*?>[^<]*?</label>", "")
                            .replaceAll("(?sim)(src=\"[^\"^ ]{7,140}?) ", "$1%20")
                            .replaceAll("(?sim)font-size: ?[^\\s^\"^;]{0,10}([;\"])","$1")
                            .replaceAll("(?sim)background: ?[^\\s^\"^;]{0,15}([;\"])", "$1")
                            .replaceAll("(?sim)color: ?[^\\s^\"^;]{0,15}([;\"])","$1")
                            .replaceAll("(?sim)line-height: ?[^\\s^\"^;]{0,15}([;\"])","$1")
                            .replaceAll("(?sim)font-family: ?[^\\s^\"^;]{0,30}([;\"])","$1")
                    ;

                    // A pager is added when the text has a '?nxt' link together with ' Read More
                    // ', or when the URL itself carries ?nxt. last_page starts at 2 and rises to
                    // the largest ?nxt=N found.
                    if ((((modified.indexOf("?nxt") != -1) && modified.indexOf(" Read More ") != -1) || (urlString.indexOf("?nxt") != -1)) ) { // Story split over several pages
                        // Add page links
                        int last_page = 2;
                        p = Pattern.compile("(?sim)\\?nxt=(\\d+?)\"");
                        m = p.matcher(modified);
                        while (m.find()) {
                            try {
                                int newPage = Integer.parseInt(m.group(1));
                                if (last_page < newPage) {
                                    last_page = newPage;
                                }
                            } catch (Exception ignored) {

                            }
                        }

                        String current_page = "1";
                        if (urlString.indexOf("?nxt") != -1)
                            current_page = urlString.replaceFirst("(?sim)^.*?\\?nxt=(\\d+?).*$", "$1");
                        // When a 'Read More (current/...' label is present, the total after the
                        // slash can raise last_page too, so 'Read More (2/5)' gives 5, and the
                        // label's element is replaced by an opening div.
                        if ((modified.indexOf("Read More (" + current_page) ) != -1) {
                            p = Pattern.compile("(?sim)Read More \\(\\d+?/(\\d+?)\\)");
                            m = p.matcher(modified);
                            while (m.find()) {
                                try {
                                    int newPage = Integer.parseInt(m.group(1));
                                    if (last_page < newPage) {
                                        last_page = newPage;
                                    }
                                } catch (Exception ignored) {

                                }
                            }
                            modified = modified.replaceAll("(?sim)<[^<]+?> Read More \\(\\d+/\\d+\\)<", "<div><");
                        }
                        if (current_page.length() > 2) current_page = "1";
                        temp = last_page + "";

                        modified = getPagerStyle() + modified;
                        modified += generatePager(22, current_page, temp, urlString, full_labels);
                    }
                    if (!modified.equals("")) {
                        // The style is only put in front of non-empty results, so an empty cut
                        // still reaches lastTry after the switch.
                        modified = "<style type=\"text/css\">.ticketsf1,.ticketrow,.ticketmore,.author img,.topComments,.chat-column,.seeAllComments{display:none}</style>" + modified;
                    }
                    break;
                case 23:
                    //Everything F1

                    temp = cutString(original, "<meta property=\"og:image\" content=\"", "\"", 0);
                    modified = cutString(original, "<h1", "(?sim)<div[^>]*?elementor-share", 0, false, false, true, false);
                    if (modified.equals(""))
                        modified = cutString(original, "<h1", "(?sim)</article>", 0, false, false, true, false);

                    // List items and lists become spans, so their contents flow inline instead of
                    // as bullets.
                    modified = modified
                            .replaceAll("(?sim)<li ", "<span ")
                            .replaceAll("(?sim)<ul ", "<span ")
                            .replaceAll("(?sim)</li ", "</span ")
                    ;

                    // The og:image is placed before the first paragraph, or at the very top when
                    // there is no paragraph.
                    if (modified.indexOf("<p>") != -1){
                        modified = modified.replaceFirst("<p>", "<img src=\"" + temp + "\"/><p>");
                    } else {
                        modified = "<img src=\"" + temp + "\"/>" + modified;
                    }

                    modified = modified.replaceAll("(?i)<img[^>]*?data-src=[^>]*?>", "") // removes thumbnails
                            .replaceAll("(?i)<noscript>", "<div>")
                            .replaceAll("(?sim)<div[^>]*?author-box__avatar.*?</div>", "")

                    ;
                    break;
                case 24:
                    //WTF1

                    temp = cutString(original, "<meta property=\"og:image\" content=\"", "\"", 0);
                    // isEndLast makes the cut end at the last inline share block, so share blocks
                    // earlier in the article do not end it; if that gives nothing, the cut runs to
                    // </article>.
                    modified = cutString(original, "<h1", "<div class=\"ss-inline-share", 0, false, false, true, true);
                    if (modified.equals(""))
                        modified = cutString(original, "<h1", "(?sim)</article>", 0, false, false, true, false);

                    if (modified.indexOf("<p>") != -1){
                        modified = modified.replaceFirst("<p>", "<img src=\"" + temp + "\"/><p>");
                    } else {
                        modified = "<img src=\"" + temp + "\"/>" + modified;
                    }
                    // Social buttons, links back to the article itself (found by its path) and
                    // author links lose their content or href, and hidden pin images are removed.
                    modified = modified
                            .replaceAll("(?sim)<ul class=\"ss-social.*?</ul>", "") // Social Buttons
                            .replaceAll("(?sim)href=\"[^\"]*?" + urlString.replaceFirst("https?://.*?/","") + "[^\"]*?\"", "") // Link to Article
                            .replaceAll("(?sim)href=\"[^\"]*?/author/[^\"]*?\"", "") // Author links
                            .replaceAll("(?sim)<img[^>]*?class=\"ss-hidden-pin[^>]*?>", "")
                    ;
                    // When 'posted-on' appears more than once, the first posted-on span up to its
                    // closing div is replaced by just </div>, leaving the other date in place.
                    int postedOnPos = modified.indexOf("class=\"posted-on");
                    if (postedOnPos != modified.lastIndexOf("class=\"posted-on"))
                        modified = modified.replaceFirst("(?sim)<span class=\"posted-on.*?</div>", "</div>"); // Posted Date
                    break;
                case 25:
                    //f1i

                    modified = cutString(original, "<h1", "<div class=\"bottom-links", 0, false, false, true, true);
                    if (modified.equals(""))
                        modified = cutString(original, "<h1", "(?sim)<footer", 0, false, false, true, false);

                    modified = modified
                            .replaceAll("(?sim)<img[^>]*?entry-avatar[^>]*?>","") // Avatar
                            .replaceAll("(?sim)<span class=\"number-pics.*?</span>","") // Number of pics
                            .replaceAll("(?sim)<img[^>]*? data-src=\"([^\"]+?)\"[^>]*?>", "<img src=\"$1\"/>") // Broken Images
                    ;
                    modified = "<style type=\"text/css\">.ad {display:none!important}</style>" + modified;
                    break;
                case 26:
                    //the-race

                    temp = cutString(original, "<meta property=\"og:image\" content=\"", "\"", 0);
                    modified = cutString(original, "<h1", "(?sim)</article>", 0, false, false, true, false);
                    if (modified.equals(""))
                        modified = cutString(original, "<h1", "(?sim)<div class=\"category", 0, false, false, true, false);


                    if (modified.indexOf("<p>") != -1){
                        modified = modified.replaceFirst("<p>", "<img src=\"" + temp + "\"/><p>");
                    } else {
                        modified = "<img src=\"" + temp + "\"/>" + modified;
                    }
                    modified = modified
                            .replaceAll("(?sim)<ul class=\"ss-social.*?</ul>", "") // Social Buttons
                    ;
                    modified = "<style type=\"text/css\">.race-countdown {display:none!important}</style>" + modified;
                    break;
                default:
                    // Nothing
                    break;
            }
            // Sites whose case produced nothing, and ids without a case, go to lastTry on
            // workingStr.
            if (modified.equals("")) {
                modified = lastTry(workingStr);
            }
            // If even lastTry found no <h1, the else branch further down shows workingStr
            // unchanged. Site 11 results are already final, so the shared clean-up below is
            // skipped for them.
            if (!modified.equals("")) {
                if (siteID != 11) {
                    // Group 2 is the link target. Rejected targets, and links to the article
                    // itself, lose their whole href text everywhere in modified, so '<a
                    // href="/about">' becomes '<a >' and is no longer a link. The matcher keeps
                    // scanning the string it was created from, so the replacements do not disturb
                    // the scan.
                    p = Pattern.compile("(?sim)(href=[ \"']?([^>]+?)[\"'> ]).*?>");
                    m = p.matcher(modified);
                    while (m.find()) {
                        if (!allowUrl(siteID, m.group(2).trim(), false) || urlString.equalsIgnoreCase(m.group(2).trim())) {
                            modified = modified.replace(m.group(1).replace(">", ""), "");
                        }
                    }
                    // Only the first video is looked at. If it has no <source> child, one is built
                    // from the first mp4 address inside it and the first preload value is set to
                    // none, so the file is not fetched before it is played.
                    if (modified.contains("<video ")) {
                        p = Pattern.compile("(?sim)<video .*?</video>");
                        m = p.matcher(modified);
                        if (m.find()) {
                            String paramTag = m.group();
                            if (!paramTag.contains("<source ")) {
                                p = Pattern.compile("(?sim)https?://.*?\\.mp4");
                                m = p.matcher(paramTag);
                                if (m.find()) {
                                    paramTag = "<source src=\"" + m.group() + "\" type=\"video/mp4\">";
                                    modified = modified.replace("</video>", paramTag + "</video>")
                                            .replaceFirst("(?sim)preload=\"(auto|metadata)\"", "preload=\"none\"");
                                }
                            }
                        }
                    }
                    // For every site, comment counts, <hr>, the RSS feed image, thumbnail lists
                    // and previous/next spans are removed, figures lose their margin, and links on
                    // titles lose their href.
                    modified = modified
                            .replaceAll("(?sim)>(&nbsp;)?\\d+ comments?<", "><")
                            .replaceAll("(?sim)<hr>","")
                            .replaceAll("(?sim)<figure","<figure style=\"margin:0\" ")
                            .replaceAll("(?sim)<img[^>]+?alt=\"RSS\"[^>]*?/>","") // Remove RSS Feed PNG
                            .replaceAll("(?sim)<div class=rlcnt.*?</ul>.*?</div>","")
                            .replaceAll("(?sim)<ul class=\".*?thumb.*?\".*?</ul>","")
                            .replaceAll("(?sim)<span class=\"strprevnext\".*?</span>","") // Page links
                            .replaceAll("(?sim)<h1><a([^>]*?)href=\".*?\"", "<h1><a $1") // Remove links from titles
                    ;
                    // With short labels, table headers 'Number' and 'Position' become 'Num' and
                    // 'Pos'.
                    if (!full_labels) {
                        modified = modified
                                .replaceAll("(?sim)<th([^>]*>)Number</th>", "<th$1Num</th>")
                                .replaceAll("(?sim)<th([^>]*>)Position</th>", "<th$1Pos</th>")
                        ;
                    }
                    modified = modified.replaceAll("(?sim)(<div class=\"sd-content\">)<ul>.*?</ul>", "$1"); // WordPress Social Buttons

                    // Embedded YouTube players in script, embed or iframe form are replaced by a
                    // centred thumbnail that links to the watch page, taking the 11 characters
                    // after /v/ or /embed/ as the video id; short-link paragraphs are only handled
                    // when no full domain appears.
                    if (modified.contains("youtube.com")) { // Replace movies with a Youtube Thumbnail which opens the Webpage or app
                        modified = modified
                                .replaceAll("(?sim)<script[^<]*?>[^>]*?youtube.com/v/(.{11})[^>]*?</script>", "<center><a href=\"http://www.youtube.com/watch?v=$1\"><img style=\"background:url(https://i3.ytimg.com/vi/$1/0.jpg);background-size:360px 270px;\" src=\"file:///android_asset/yt_play_button.png\" /></a></center>")
                                .replaceAll("(?sim)<object[^<]*?>.{1,300}<embed","<embed")
                                .replaceAll("(?sim)<embed[^>]*?youtube.com/v/(.{11})[^>]*?></embed>", "<center><a href=\"http://www.youtube.com/watch?v=$1\"><img style=\"background:url(https://i3.ytimg.com/vi/$1/0.jpg);background-size:360px 270px;\" src=\"file:///android_asset/yt_play_button.png\" /></a></center>")
                                .replaceAll("(?sim)<iframe[^>]*?youtube.com/embed/(.{11})[^>]*?></iframe>", "<center><a href=\"http://www.youtube.com/watch?v=$1\"><img style=\"background:url(https://i3.ytimg.com/vi/$1/0.jpg);background-size:360px 270px;\" src=\"file:///android_asset/yt_play_button.png\" /></a></center>")
                        ;
                    } else if (modified.contains("youtu.be")) {
                        modified = modified
                                .replaceAll("(?sim)<p>https?://youtu.be/(.{11})[^<]*</p>", "<center><a href=\"http://www.youtube.com/watch?v=$1\"><img style=\"background:url(https://i3.ytimg.com/vi/$1/0.jpg);background-size:360px 270px;\" src=\"file:///android_asset/yt_play_button.png\" /></a></center>")
                        ;
                    }

                    if (modified.contains("giphy.com/embed")) {
                        // Wanted iframes are renamed: replacing '<i' + 'frame…</iframe' + '>' with
                        // '<keep…keep>' gives '<keepframe …></iframekeep>'. That name no longer
                        // matches the '<iframe' removal in the next block, and both halves are
                        // turned back just before the social-button clean-up.
                        modified = modified.replaceAll("(?sim)<i(frame[^>]+?src=\"[^\"]+?giphy.com[^\"]+?\".*?</iframe)>", "<keep$1keep>");
                    }

                    if (modified.contains("spreaker.com/player")) {
                        modified = modified.replaceAll("(?sim)<i(frame[^>]+?src=\"[^\"]+?spreaker.com[^\"]+?\".*?</iframe)>", "<keep$1keep>");
                        js = true;
                    }
                    if (modified.contains("playlist.megaphone.fm")) {
                        modified = modified.replaceAll("(?sim)<i(frame[^>]+?src=\"[^\"]+?playlist.megaphone.fm[^\"]+?\".*?</iframe)>", "<keep$1keep>");
                        js = true;
                    }

                    if (modified.contains("#motorsport.tv/embed")) {
                        modified = modified.replaceAll("(?sim)<i(frame[^>]+?src=\"[^\"]+?motorsport.tv/embed[^\"]+?\".*?</iframe)>", "<keep$1keep>");
                        js = true;
                    }

                    // Only the provider's iframe is renamed liveframe by the same trick, sized to
                    // 100% width and 2000 high, all other iframes are deleted, and the names are
                    // restored; js is set because these embeds load scripts. The else-if chain
                    // means only the first provider found is handled this way.
                    if (modified.contains("scribblelive.com")) {
                        // Copy<...> contents across
                        modified = modified
                                .replaceAll("(?sim)<i(frame[^>]+?src=\"[^\"]+?scribblelive.com[^\"]+?\".*?</iframe)>", "<live$1live>")
                                .replaceAll("(?sim)(<liveframe[^>]*?width=\")[^\"]+?\"", "$1100%\"")
                                .replaceAll("(?sim)(<liveframe[^>]*?height=\")[^\"]+?\"", "$12000\"")
                                .replaceAll("(?sim)v5.aspx", "v7.aspx")
                                .replaceAll("(?sim)</?aside.*?>", "")
                                .replaceAll("(?sim)<iframe.*?</iframe>", "")
                                .replace("<liveframe", "<iframe")
                                .replace("iframelive>", "iframe>")
                        ;
                        js = true;
                    } else if (modified.contains("liveblogpro.com")) {
                        // Copy<...> contents across
                        modified = modified
                                .replaceAll("(?sim)<i(frame[^>]+?src=\"[^\"]+?liveblogpro.com[^\"]+?\".*?</iframe)>", "<live$1live>")
                                .replaceAll("(?sim)(<liveframe[^>]*?width=\")[^\"]+?\"", "$1100%\"")
                                .replaceAll("(?sim)(<liveframe[^>]*?height=\")[^\"]+?\"", "$12000\"")
                                .replaceAll("(?sim)</?aside.*?>", "")
                                .replaceAll("(?sim)<iframe.*?</iframe>", "")
                                .replace("<liveframe", "<iframe")
                                .replace("iframelive>", "iframe>")
                        ;
                        js = true;
                    } else if (modified.contains("soundcloud.com/player")) {
                        // Copy<...> contents across
                        modified = modified
                                .replaceAll("(?sim)<i(frame[^>]+?src=\"[^\"]+?soundcloud.com[^\"]+?\".*?</iframe)>", "<live$1live>")
                                .replaceAll("(?sim)<iframe.*?</iframe>", "")
                                .replace("<liveframe", "<iframe")
                                .replace("iframelive>", "iframe>")
                        ;
                        js = true;

                    } else if (modified.contains("streamable.com/")) {
                        // Copy<...> contents across
                        modified = modified
                                .replaceAll("(?sim)<i(frame[^>]+?src=\"[^\"]+?streamable.com/./[^\"]+?\".*?</iframe)>", "<live$1live>")
                                .replaceAll("(?sim)<iframe.*?</iframe>", "")
                                .replace("<liveframe", "<iframe frameBorder=\"0\"")
                                .replace("iframelive>", "iframe>")
                        ;
                        js = true;
                    } else if (modified.contains("dailymotion.com/embed")) {
                        // Copy<...> contents across
                        modified = modified
                                .replaceAll("(?sim)<i(frame[^>]+?src=\"[^\"]+?dailymotion.com/embed[^\"]+?\".*?</iframe)>", "<live$1live>")
                                .replaceAll("(?sim)<iframe.*?</iframe>", "")
                                .replace("<liveframe", "<iframe")
                                .replace("iframelive>", "iframe>")
                        ;
                        js = true;
                    } else {
                        // With none of those providers present, every iframe is removed; frames
                        // renamed keepframe survive because they no longer start with <iframe.
                        modified = modified
                                .replaceAll("(?sim)<iframe.*?</iframe>", "")
                        ;
                    }

                    if (modified.contains("arena.im")) {
                        // Copy<...> contents across
                        modified = modified
                                .replaceAll("(?sim)<i(frame[^>]+?src=\"[^\"]+?liveblogpro.com[^\"]+?\".*?</iframe)>", "<live$1live>")
                                .replaceAll("(?sim)(<liveframe[^>]*?width=\")[^\"]+?\"", "$1100%\"")
                                .replaceAll("(?sim)(<liveframe[^>]*?height=\")[^\"]+?\"", "$12000\"")
                                .replaceAll("(?sim)</?aside.*?>", "")
                                .replaceAll("(?sim)<iframe.*?</iframe>", "")
                                .replace("<liveframe", "<iframe")
                                .replace("iframelive>", "iframe>")
                        ;
                        js = true;
                    }

                    // Scripts are removed entirely unless a tweet status script or the chat embed
                    // is present; in that case js is set and only those scripts are kept.
                    if (!modified.contains("api.twitter.com/1/statuses/") && !modified.contains("arena.im")) {
                        modified = modified
                                .replaceAll("(?sim)<script.*?</script>", "")
                        ;
                    } else {
                        // Tweet scripts are renamed tweetcript and chat scripts dumcript so the
                        // removal of all other scripts skips them. The tweet script's callback
                        // parameter becomes a, and a function a that writes the returned html is
                        // placed before it, before both names are turned back into <script.
                        js = true;
                        modified = modified
                                .replaceAll("(?sim)<s(cript[^>]+?src=\"https?://api.twitter.com/1/statuses/[^\"]+?\".*?</script)>","<tweet$1tweet>")
                                .replaceAll("(?sim)<s(cript[^>]+?src=[\"']https?://go.arena.im/[^\"^']+?[\"'].*?</script)>","<dum$1dum>")
                                .replaceAll("(?sim)(<tweetcript[^>]*?callback=)[^\"]+?\"", "$1a\"")
                                .replaceAll("(?sim)<script.*?</script>", "")
                                .replaceAll("(?sim)<tweetcript.*?</scripttweet>", "<script type=\"text/javascript\">function a(b) {document.write(b.html)}</script>$0<div class='twitter' onLoad='a().html'/></div>")
                                .replace("<tweetcript", "<script").replace("scripttweet>", "script>")
                                .replace("<dumcript", "<script").replace("scriptdum>", "script>")
                                ;
                    }
                    // Restores the frames protected by the keep renaming, now that all iframe
                    // removal is done.
                    modified = modified
                            .replace("<keepframe", "<iframe")
                            .replace("iframekeep>", "iframe>")
                            .replace("twitter-share-button", "") // WPF Social Buttons
                    ;

                    // Labels left behind by share, enlarge and tweet buttons are emptied, hex
                    // background colours and object embeds are removed.
                    modified = modified.replaceAll("(?sim)>Share:?\\s*?<","><"); // Empty box Like Facebook Share button and Youtube
                    modified = modified.replaceAll("(?sim)>Enlarge<","><"); // Enlarge button from Pinterest
                    modified = modified.replaceAll("(?sim)>Tweet<","><"); // Tweet button
                    modified = modified.replaceAll("(?sim)background: ?#[a0-f9]{3,6}", ""); // WPF Code colour changes
                    modified = modified.replaceAll("(?sim)<object.*?</object>", "");

                    // Tweet and photo-post blockquotes only render with their services' widget
                    // scripts, which are appended here; each append also switches js on.
                    if (modified.contains("<blockquote class=\"twitter-tweet") || modified.contains("<blockquote class=\"twitter-video")) {
                        modified = modified + "<script async src=\"https://platform.twitter.com/widgets.js\" charset=\"utf-8\"></script>";
                        js = true;
                    }
                    if (modified.contains("<blockquote class=\"instagram-media")) {
                        modified += "<script src=\"https://platform.instagram.com/en_US/embeds.js\" async=\"\" charset=\"utf-8\"></script>";
                        js = true;
                    }
                    if (modified.contains("24liveblog.com")) {
                        js = true;
                        modified += "<script src=\"https://v.24liveblog.com/24.js\"></script>";
                    }
                    // Wrap unlinked images in a link to the full size image
                    p = Pattern.compile("(?sim)(<img[^>]+?src=[\"'](.*?)[\"' ][^>]*?>)[^<^>]*?(?=(<.{3}))");
                    // The extra empty div gives the last image a following tag for the lookahead
                    // to see; it exists only in the matched copy, never in modified.
                    m = p.matcher(modified + "<div></div>");
                    while (m.find()) {
                        if (!m.group(3).equals("</a>") &&
                                !(m.group(2).contains("images/country") || (m.group(2).contains("images/flags"))) &&
                                m.group(2).matches("(?i).*\\.(jpeg|jpg|png|webp).*")
                        ) {
                            temp = m.group(2);
                            temp = temp.replace("16-9/20", "4-3/10");
                            // Per-site rewrites aim the link at a larger copy: sites 2, 10, 17,
                            // 23, 25 and 26 drop a -WxH size before the extension, so
                            // 'car-300x200.jpg' becomes 'car.jpg'; site 21 asks for /s10/ and
                            // drops a -N before .jpg; site 7 requests img_2100_webp; site 4 uses
                            // the /org/ folder.
                            if (siteID == 8) {
                                temp = temp.replaceAll("(?sim)https?://.*cpsprodpb", "https://c.files.bbci.co.uk");
                            } else if (siteID == 4) {
                                temp = temp.replace("/news/", "/org/");
                                temp = temp.replace("/small/", "/org/");
                                temp = temp.replace("/large/", "/org/");
                            } else if (siteID == 7) {
                                temp = temp.replaceAll("img_\\d*?_webp", "img_2100_webp");
                                temp = temp.replaceAll("www.crash.net/s3/.*?/(s3|public)/", "s3-eu-west-1.amazonaws.com/crash.net/");
                            } else if ((siteID == 2) || (siteID == 23) || (siteID == 26)) {
                                temp = temp.replaceAll("-\\d+x\\d+\\.", ".");
                            } else if ((siteID == 10) || (siteID == 17) || (siteID == 25)) {
                                temp = temp.replaceAll("-\\d+x\\d+\\.", ".");
                            } else if (siteID == 20) {
                                temp = temp.replaceAll("_\\d+x\\d+_\\d+%2D\\d+\\.", ".");
                            } else if (siteID == 21) {
                                temp = temp.replaceAll("/s\\d+/", "/s10/");
                                temp = temp.replaceAll("-\\d+\\.jpg$", ".jpg");
                                temp = temp.replace("/amp/", "/mgl/");
                            }
                            temp = temp.replace("combiner/i?img=/", "");
                            // Every copy of that tag is wrapped, not only the one matched.
                            modified = modified.replace(m.group(1), "<a href=\"" + temp + "\">" + m.group(1) + "</a>");
                        }
                    }
                }
            } else {
                // Nothing could be cut, so the whole, possibly pre-cleaned, page is shown.
                modified = workingStr;
            }
        }

        // Every result, including the empty one, is wrapped in the same page: content limited to
        // the screen width, a small body margin that incMargins and decMargins edit, and any
        // 'height: Npx' turned into auto so scaled images keep their proportions.
        modified = "<html><head><style type=\"text/css\">*{max-width:100%}body{margin:5 3 0 3}figure{margin:0}*{background:white;color:black}img{height:auto}</style></head><body>" +
                modified.replaceAll("(?sim)height: ?\\d*px","height:auto")
                + "</body></html>";
        // In dark theme the white-on-black rule replaces the light one for everything except
        // images, and links get a light blue colour.
        if (F1Reader.theme != 0) {
            modified = modified.replaceFirst("\\*\\{background:white;color:black\\}", "*:not(img){background:black!important;color:white!important}a:-webkit-any-link{color:#33b5e5!important}");
        }
        return modified;
    }

    /**
     * Shortcut that takes the site from the URL and sets isNext to true, so photo-post links are
     * refused.
     */
    static boolean allowUrl(String inUrl) {

        return allowUrl(getSiteID(inUrl), inUrl, true);
    }

    // Which website urls to allow, so links only lead to articles
    static boolean allowUrl(int siteID, String inUrl, boolean isNext) {

        // The watch-page links written by modifyWebsite and links to the app's own host pass for
        // every site.
        if (inUrl.startsWith("http://www.youtube.com/watch") || inUrl.startsWith("http://www.telvonia.org")) {
            return true;
        }
        boolean allowed;

        // Tweet status links pass with a ref_src query or an optional trailing slash.
        if (inUrl.startsWith("https://twitter.com/") && ((inUrl.matches(".*/status/\\d+\\?ref_src=.*") || inUrl.matches(".*/status/\\d+/?")))) {
            return true;
        }
        // Photo-post links survive the article link filter, which passes isNext false, but are
        // refused when isNext is true.
        if (inUrl.startsWith("https://www.instagram.com/p/")) {
            return !isNext;
        }
        // Links ending in an image extension always pass, which keeps the links the image pass
        // wraps around pictures.
        if (inUrl.matches(".*(jpeg|jpg|png|webp)$")) {
            return true;
        }

        // Root-relative patterns such as '^/news/...' let relative links in the cut article
        // survive the filter in modifyWebsite. Ids 13 and 23, and unknown ids, fall to false, so
        // only the general cases above allow links on those sites.
        switch (siteID) {
            case 0:
                // Store links pass only for packages under the app's own prefix.
                return inUrl.startsWith("market://details?id=org.telvonia.");
            case 1: // https://www.autosport.com/f1/news/
                allowed = inUrl.startsWith("http://www.autosport.com/news/report.php/id/") || inUrl.startsWith("https://www.autosport.com/f1/news/") || inUrl.matches("^/news/report.php/id/[0-9]+/?$");
                break;
            case 2:
                allowed = inUrl.matches("^(https?://(www\\.)?planetf-?1.com)?/news/[0-9]+?/[0-9]+?/.*?$") || inUrl.matches("^(https?://(www\\.)?planetf-?1.com)?/news/.*$");
                break;
            case 3:
                allowed = inUrl.matches("^http://en.espnf1.com.*?/motorsport/story/[0-9]*?\\.html$");
                break;
            case 4:
                allowed = inUrl.startsWith("http://www.gpupdate.net/en/f1-news/") || inUrl.startsWith("http://m.gpupdate.net/en/f1-news/") || inUrl.startsWith("http://beta.gpupdate.net/en/f1-news/") || inUrl.matches("^/en/f1-news/[0-9]+/.*$");
                break;
            case 5:
                allowed = inUrl.matches("^https?://www.pitpass.com/[0-9]+/.*$") || inUrl.matches("^https?://www.pitpass.com/gallery/[0-9]+/.*$");
                break;
            case 6:
                allowed = inUrl.startsWith("http://www.f1technical.net/news/") || inUrl.startsWith("http://www.f1technical.net/development/") || inUrl.matches("^/news/[0-9]+/?$") || inUrl.matches("^/development/[0-9]+/?$");
                break;
            case 7:
                allowed = inUrl.startsWith("http://www.crash.net/f1/");
                break;
            case 8:
                allowed = inUrl.startsWith("http://www.bbc.co.uk/sport/0/formula1/") ||
                        inUrl.matches("^.*formula1/[0-9]+/?$") ||
                        inUrl.contains("/sport/0/formula1/") ||
                        inUrl.contains("/sport/0/formula-one/")
                ;
                break;
            case 9:
                allowed = inUrl.startsWith("http://www.forumula1.com/news/") || inUrl.matches("^/news/.+/$");
                break;
            case 10: // https://www.motorsportweek.com
                allowed = inUrl.startsWith("http://www.thef1times.com/news/display/") ||
                        inUrl.contains("/news/display/") ||
                        inUrl.matches("^https?://www.motorsportweek.com/\\d{4}/\\d{2}/\\d{2}/.*$") ||
                        inUrl.contains("/live/event/") || inUrl.contains("/news/id/");
                break;
            case 11: // Youtube
                allowed = inUrl.startsWith("http://www.youtube.com");
                break;
            case 12: // https://www.f1pulse.com/
                allowed = inUrl.startsWith("http://www.f1pulse.com/news/") || inUrl.matches("^/news/[0-9]+/.*$");
                break;
            case 14: // https://www.f1zone.net/f1-2017/news/
                allowed = (inUrl.startsWith("http://www.f1zone.net/news/") && !inUrl.contains("/news/author/")) || inUrl.matches("^/news/.+/[0-9]+/?$");
                break;
            case 15: // https://www.skysports.com/f1/news/
                allowed = inUrl.startsWith("http://www1.skysports.com/formula-1/news/") || inUrl.matches("^https?://(www1?.)?skysports.com/f(ormula-?)?1/news/.*$") || inUrl.startsWith("http://www1.skysports.com/f1/news/") || inUrl.startsWith("http://www1.skysports.com/f1/news/") || inUrl.matches("^/f(ormula-?)?1/news/.*$");
                break;
            case 16: // https://www.thecheckeredflag.co.uk/f1/
                allowed = inUrl.matches("http://www.thecheckeredflag.co.uk/[^/]*/$") ||
                        inUrl.matches("http://www.thecheckeredflag.co.uk/\\d+/\\d+/[^/]*/(\\d+/.*)?$")
                ;
                break;
            case 17: // https://www.f1times.co.uk
                allowed = inUrl.startsWith("http://www.grandprixtimes.com/news/display/") ||
                        inUrl.startsWith("https://www.motorsportweek.com/news/display/") ||
                        inUrl.matches("^https?://www.motorsportweek.com/\\d{4}/\\d{2}/\\d{2}/.*$") ||
                        inUrl.contains("/news/display/") || inUrl.contains("/live/event/") || inUrl.contains("/news/id/");
                break;
            case 18: // https://www.jamesallenonf1.com
                allowed = inUrl.matches("^http://www.jamesallenonf1.com/[0-9]{4}/[0-9]{2}/.*$");
                break;
            case 19: // https://www.f1fanatic.co.uk & https://www.racefans.net
                allowed = inUrl.matches("^http://www.f1fanatic.co.uk/[0-9]{4}/[0-9]{2}/[0-9]{2}/.*$") || inUrl.matches("^http://www.racefans.net/[0-9]{4}/[0-9]{2}/[0-9]{2}/.*$");
                break;
            case 20: // https://www.espn.co.uk
                allowed = inUrl.matches("^https?://www.espn.co.uk/f1/story/.*$");
                break;
            case 21: // https://www.motorsport.com/f1/news/
                allowed = inUrl.matches("^https?://www.motorsport.com/f1/news/.*$");
                break;
            case 22:
                allowed = inUrl.matches("^https?://www.gpfans.com/en/articles/.*$") || inUrl.matches("^/en/articles/.*$");
                break;
            case 24:
                allowed = inUrl.matches("^https?://wtf1.com/post/.*$") || inUrl.matches("^/post/.*$");
                break;
            case 25:
                allowed = inUrl.matches("^https?://f1i.com/news/.*$") || inUrl.matches("^/news/.*$");
                break;
            case 26:
                allowed = inUrl.matches("^https?://the-race.com/formula-1/.*$") || inUrl.matches("^/formula-1/.*$");
                break;
            default:
                allowed = false;
                break; // Don't know what they are.
        }
        return allowed;
    }

    // Where all the other websites end up
    static String lastTry(String s) {

        String modified;
        // Finds the first h1 whose opening tag is followed directly by a character other than '<',
        // i.e. a heading with text, and keeps everything from the first '<h1' at or after it to
        // the end of the page. With no such heading the search starts at 0; with no '<h1' at all
        // the result is empty.
        Pattern p = Pattern.compile("(?sim)<h1[^>]*?>[^<]");
        Matcher m = p.matcher(s);
        int startPos = m.find() ? m.start() : 0;

        modified = cutString(s, "<h1", "", startPos, false);
        if (!modified.equals("")) {
            // The style only goes on a non-empty result, so an empty one still tells the caller
            // that nothing could be cut.
            modified = "<style type=\"text/css\">.author img{display:none}</style>" + modified;
        }
        return modified;
    }

    static Integer getSiteID(String urlStr) {

        int retVal;
        if (urlStr.indexOf("www.telvonia.org") > -1) {
            retVal = 99;
        } else if (urlStr.indexOf("www.autosport.com") > -1) {
            retVal = 1;
        } else if (urlStr.indexOf("www.planetf1.com") > -1 || urlStr.indexOf("www.planet-f1.com") > -1 || urlStr.indexOf("planetf1.com") > -1) {
            retVal = 2;
        } else if (urlStr.indexOf("espnf1.com") > -1) {
            retVal = 3;
        } else if (urlStr.indexOf("www.gpupdate.net") > -1 || urlStr.indexOf("m.gpupdate.net") > -1 || urlStr.indexOf("beta.gpupdate.net") > -1) {
            retVal = 4;
        } else if (urlStr.indexOf("pitpass.com") > -1) {
            retVal = 5;
        } else if (urlStr.indexOf("feedproxy.google.com/~r/F1technicalnetFormulaOneNews") > -1 || urlStr.indexOf("www.f1technical.net") > -1) {
            retVal = 6;
        } else if (urlStr.indexOf("www.crash.net") > -1) {
            retVal = 7;
        } else if (urlStr.indexOf("bbc.co.uk/sport") > -1 || urlStr.indexOf("news.bbc.co.uk/go") > -1) {
            retVal = 8;
        } else if (urlStr.indexOf("feedproxy.google.com/~r/Forumula1-News") > -1 || urlStr.indexOf("www.forumula1.com") > -1) {
            retVal = 9;
        } else if ((urlStr.indexOf("motorsportweek.com") > -1) || (urlStr.indexOf("thef1times.com") > -1) || (urlStr.indexOf("grandprixtimes.com") > -1)) {
            retVal = 10;
        } else if (urlStr.indexOf("youtube.com") > -1) {
            retVal = 11;
        } else if (urlStr.indexOf("f1pulse.com") > -1) {
            retVal = 12;
        } else if (urlStr.indexOf("manipef1.com") > -1) {
            retVal = 13;
        } else if (urlStr.indexOf("f1zone.net") > -1) {
            retVal = 14;
        } else if (urlStr.indexOf("skysports.com") > -1) {
            retVal = 15;
        } else if (urlStr.indexOf("thecheckeredflag.co.uk") > -1) {
            retVal = 16;
        } else if (urlStr.indexOf("f1times.co.uk") > -1) {
            retVal = 17;
        } else if (urlStr.indexOf("jamesallenonf1.com") > -1) {
            retVal = 18;
        } else if (urlStr.indexOf("feedproxy.google.com/~r/f1fanatic") > -1 ||urlStr.indexOf("f1fanatic.co.uk") > -1 || urlStr.indexOf("racefans.net") > -1) {
            retVal = 19;
        } else if (urlStr.indexOf("espn.co.uk/f1") > -1) {
            retVal = 20;
        } else if (urlStr.indexOf("motorsport.com/f1") > -1) {
            retVal = 21;
        } else if (urlStr.indexOf("gpfans.com") > -1) {
            retVal = 22;
        } else if (urlStr.indexOf("everythingf1.com") > -1) {
            retVal = 23;
        } else if (urlStr.indexOf("wtf1.com") > -1) {
            retVal = 24;
        } else if (urlStr.indexOf("f1i.com") > -1) {
            retVal = 25;
        } else if (urlStr.indexOf("the-race.com") > -1) {
            retVal = 26;
        } else if (urlStr.indexOf("market://") > -1) {
            retVal = 0;
        } else {
            retVal = -1;
        }
        return retVal;
    }

    // Saves a lot of typing, finds the value between 2 strings
    static String cutString(final String original, final String start, final String end, final int pos) {

        return cutString(original, start, end, pos, true, false, false, false);
    }

    // Saves a lot of typing, finds the value between 2 strings
    static String cutString(final String original, final String start, final String end, final int pos, boolean skipStart) {

        return cutString(original, start, end, pos, skipStart, false, false, false);
    }

    // Saves a lot of typing, finds the value between 2 strings
    static String cutString(final String original, final String start, final String end, final int pos, final boolean skipStart, final boolean isRegExStart, final boolean noEndMeansEmptyString, final boolean isEndLast) {

        int s;
        // A regex start searches the whole text, so pos has no effect in that mode.
        if (isRegExStart) {
            Pattern p = Pattern.compile(start);
            Matcher m = p.matcher(original);
            s = m.find() ? m.start() : -1;
        } else {
            // A negative pos is treated as 0 by String.indexOf.
            s = original.indexOf(start, pos);
        }

        String modified = "";
        if (s != -1) {
            int e;
            if (!end.equals("")) {
                // The start marker is only skipped when an end is given; with an empty end the
                // marker stays in the result.
                if (skipStart) {
                    s += start.length();
                }
                // isEndLast uses the last occurrence in the whole text, which may lie before the
                // start; that case is handled as a missing end.
                if (isEndLast) {
                    e = original.lastIndexOf(end);
                } else if (end.startsWith("(?sim)")) {
                    Pattern p = Pattern.compile(end);
                    // The pattern is searched in the text after the start, and the match position
                    // is then shifted by where that text begins to index into the whole page.
                    Matcher m = p.matcher(original.substring(s + start.length()));
                    e = m.find() ? m.start() + s + start.length() : -1;
                } else {
                    // A plain end is searched from the start position, so an end marker earlier in
                    // the text is ignored.
                    e = original.indexOf(end, s);
                }
                // An end at or before the start counts as missing; with an empty start this
                // happens when the end marker sits at index 0, and the whole text is then returned
                // unless noEndMeansEmptyString is set.
                if (e != -1 && e > s) {
                    modified = original.substring(s, e);
                } else if (noEndMeansEmptyString) {
                    return "";
                } else {
                    modified = original.substring(s);
                }
            } else {
                // No end specified so get everything till the end.
                modified = original.substring(s);
            }
        }
        return modified;
    }

    /**
     * Looks up the encoding for this article's site; urlString must be non-null here.
     */
    public String getEncoding() {
        return getEncoding(getSiteID(urlString));
    }

    /**
     * Sites 1, 10, 11 and 12 are given UTF-8; null for every other id means no fixed encoding is
     * set by this class.
     */
    static String getEncoding(int siteid) {
        switch (siteid) {
            case 1:
            case 10: // Motorsport Week
            case 11: // Youtube
            case 12: // https://www.f1pulse.com/
                return "UTF-8";
        }
        return null;
    }

    public String getModified() {
        return modified;
    }

    public String getOriginal() {

        return original;
    }

    public String getBaseUrl() {

        return baseUrl;
    }

    /**
     * Stored in baseUrl by the constructor. Site 10 points at the same admin folder that case 10
     * uses for absolute image paths, and site 11 at the asset folder holding the play-button
     * image; unknown ids get a default host.
     */
    static String genBaseUrl(int siteID) {
        String baseUrl;
        switch (siteID) {
            case 1:
                baseUrl = "https://www.autosport.com";
                break;
            case 2:
                baseUrl = "https://www.planetf1.com";
                break;
            case 3:
                baseUrl = "http://en.espnf1.com";
                break;
            case 4:
                baseUrl = "http://www.gpupdate.net";
                break;
            case 5:
                baseUrl = "https://www.pitpass.com";
                break;
            case 6:
                baseUrl = "https://www.f1technical.net";
                break;
            case 7:
                baseUrl = "https://www.crash.net";
                break;
            case 8:
                baseUrl = "https://www.bbc.co.uk";
                break;
            case 9:
                baseUrl = "https://www.forumula1.com";
                break;
            case 10: // MotorsportWeek / Grand Prix Times
                baseUrl = "https://www.motorsportweek.com/admin/";
                break;
            case 11: // YouTube
                baseUrl = "file:///android_asset/";
                break;
            case 12: // https://www.f1pulse.com/
                baseUrl = "http://www.f1pulse.com";
                break;
            case 13:
                baseUrl = "http://www.manipef1.com";
                break;
            case 14:
                baseUrl = "http://www.f1zone.net";
                break;
            case 15:
                baseUrl = "http://www.skysports.com";
                break;
            case 16:
                baseUrl = "https://www.thecheckeredflag.co.uk";
                break;
            case 17:
                baseUrl = "http://www.f1times.co.uk/news/display/";
                break;
            case 18:
                baseUrl = "https://www.jamesallenonf1.com";
                break;
            case 19:
                baseUrl = "https://www.racefans.net";
                break;
            case 20:
                baseUrl = "http://www.espn.co.uk";
                break;
            case 21:
                baseUrl = "https://www.motorsport.com";
                break;
            case 22:
                baseUrl = "https://www.gpfans.com";
                break;
            case 23:
                baseUrl = "https://www.everythingf1.com/";
                break;
            case 24:
                baseUrl = "https://wtf1.com";
                break;
            case 25:
                baseUrl = "https://f1i.com";
                break;
            case 26:
                baseUrl = "https://the-race.com";
                break;
            default:
                baseUrl = "http://www.f1.com";
                break;
        }
        return baseUrl;
    }

    /**
     * Builds a centred row of page links. urls[i] holds the address of page i+1, built per site,
     * and every link gets '#1' appended. For current 3 of 5 with full labels the row reads First |
     * Previous | 2 | 3 | 4 | Next | Last, where 3 is the highlighted non-link.
     */
    static String generatePager(int site, String current_page_str, String last_page, String urlString, boolean full_labels) {

        String[] urls = null;
        int last_page_int;
        try {
            // An unreadable last page falls back to 2, and an unreadable current page to 1.
            last_page_int = Integer.parseInt(last_page);
        } catch (NumberFormatException ignored) {
            last_page_int = 2;
        }
        int current_page = 1;
        try {
            current_page = Integer.parseInt(current_page_str);
        } catch (NumberFormatException ignored) {
        }
        // The current page can never lie beyond the last, so page 4 of a reported 2 is shown as 4
        // of 4.
        if (last_page_int < current_page) {
            last_page_int = current_page;
        }
        String[] labels = new String[]{"First", "Previous", "Next", "Last"};
        String modified;
        // Short labels swap Previous and Next for arrows; First and Last keep their words.
        if (!full_labels) {
            labels[1] = "<";
            labels[2] = ">";
        }
        String base_url;
        int i;
        // For site 5 everything from '&fes_page' on is cut off the URL and '&fes_page=N' added, so
        // page 2 of '...?id=7&fes_page=1' becomes '...?id=7&fes_page=2'.
        if (site == 5) {
            base_url = urlString.replaceAll("(?sim)(^.*?)&fes_page.*$", "$1");
            if (current_page > last_page_int)
                last_page_int = current_page;
            urls = new String[last_page_int];
            i = 0;
            while (i < last_page_int) {
                urls[i] = base_url + "&fes_page=" + (i + 1);
                i++;
            }
        } else if (site == 7) {
            urls = new String[last_page_int];
            i = 0;
            while (i < last_page_int) {
                // For site 7 the page segment after letters/digits/ in the path is replaced with
                // each page number in turn.
                urls[i] = urlString.replaceAll("(?sim)(^.*?[a-z]{4,10}/[0-9]{1,10}/)[0-9]{1,2}(/.*$)", "$1" + (i + 1) + "$2");
                i++;
            }
        } else if (site == 16) {
            urls = new String[last_page_int];
            // For site 16 a trailing '/N/#1' is cut back to '/' and each page appends 'N/'.
            base_url = urlString.replaceAll("(?sim)/\\d+/#1$","/");
            i = 0;
            while (i < last_page_int) {
                urls[i] = base_url + (i + 1) + "/";
                i++;
            }
        } else if (site == 22) {
            // For site 22 any '?nxt' query is cut off and '?nxt=N' added.
            base_url = urlString.replaceAll("(?sim)(^.*?)\\?nxt.*$","$1");
            if (current_page > last_page_int)
                last_page_int = current_page;
            urls = new String[last_page_int];
            i = 0;
            while (i < last_page_int) {
                urls[i] = base_url + "?nxt=" + (i + 1);
                i++;
            }
        }

        // First and Previous are only shown off page 1; Previous points at urls[current_page - 2],
        // the page before the current one.
        if (current_page != 1) {
            modified = "<p align=\"center\"><a href=\"" + urls[0] + "#1\" class=\"pager\">" + labels[0] + "</a>&nbsp;|&nbsp;" +
                    "<a href=\"" + urls[current_page - 2] + "#1\" class=\"pager\">" + labels[1] + "</a>&nbsp;|";
        } else {
            modified = "<p align=\"center\">";
        }

        // At most three numbered links; with one or two pages, that many.
        int links_wanted = (last_page_int < 3) ? last_page_int : 3;

        // The window starts one before the current page, or two before on the last page, and never
        // below 1. For current 3 of 5 it covers 2 to 4; for 5 of 5 it covers 3 to 5; for 1 of 2 it
        // covers 1 to 2.
        int start_loc = 1;
        if (current_page == last_page_int && links_wanted > 2) {
            start_loc = current_page - 2;
        } else if (current_page < last_page_int) {
            start_loc = current_page - 1;
        }
        if (start_loc < 1) start_loc = 1;

        int end_loc = start_loc + links_wanted - 1;
        int j = start_loc;
        while (j <= end_loc) {
            // The current page is a highlighted anchor without href, so tapping it does nothing.
            if (current_page == j) {
                modified += "&nbsp;<a class=\"pager sel\">" + (j) + "</a>&nbsp;";
            } else {
                modified += "&nbsp;<a href=\"" + urls[j - 1] + "#1\" class=\"pager\">" + (j) + "</a>&nbsp;";
            }
            if (j < end_loc) modified += "|";
            j++;
        }

        // Next and Last are only shown before the last page; Next uses urls[current_page], which
        // is page current_page + 1.
        if (current_page != last_page_int) {
            modified += "|&nbsp;<a href=\"" + urls[current_page] + "#1\" class=\"pager\">" + labels[2] + "</a>&nbsp;|&nbsp;" +
                    "<a href=\"" + urls[last_page_int - 1] + "#1\" class=\"pager\">" + labels[3] + "</a>";
        }
        modified += "</p>";
        return modified;
    }

    /**
     * Pager links are rounded, bordered and undecorated, and the current page gets a blue fill. In
     * dark theme the border and link text are white so they show on the black background.
     */
    static String getPagerStyle() {
        return "<style type=\"text/css\">" +
                (F1Reader.theme != 0 ?
                ".pager{border-radius: 8px;border: 1px solid;padding: 3px 8px;text-decoration:none;color:black}.sel{background-color:#47BCE8;font-weight:bold}".replace("solid", "solid white") +
                "a:-webkit-any-link.pager{color:white}" :
                        ".pager{border-radius: 8px;border: 1px solid;padding: 3px 8px;text-decoration:none;color:black}.sel{background-color:#47BCE8;font-weight:bold}") +
                "</style>";
    }
}
