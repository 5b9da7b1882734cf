package app.ui;

/**
 * Holds a target page's data
 */
public class PageTarget {

    private String title;

    private String htmlPath;

    private String section;

    private String subtitle;

    private String summary;

    /**
     * Constructor.
     * 
     * @param pathTitle
     *            Page's title
     * @param pathHtml
     *            Page's HTML path without the ".html" extension, with at most one folder
     * @param sectionKey
     *            Page's section key
     * @param pageTitle
     *            Page title
     * @param pageSummary
     *            Page summary
     */
    public PageTarget(String pathTitle, String pathHtml, String sectionKey, String pageTitle, String pageSummary) {
        // Two or more slashes make the first and last index differ; relativeUrlTo handles only one
        // folder level.
        if (pathHtml.indexOf('/') != pathHtml.lastIndexOf('/')) {
            throw new AssertionError();
        }
        this.title = pathTitle;
        this.htmlPath = pathHtml + ".html";
        this.section = sectionKey;
        this.subtitle = pageTitle;
        this.summary = pageSummary;
    }

    /**
     * 
     * @return target's title
     */
    public String getTitle() {
        return title;
    }

    /**
     * 
     * @return target's html relative path
     */
    public String getHtmlPath() {
        return htmlPath;
    }

    /**
     * Calculates the relative URL from the page of this instance to the target
     * page
     * 
     * @param target
     *            target page to be accessed from this page.
     * @return relative URL string
     */
    public String relativeUrlTo(PageTarget target) {
        String result;
        int pathLength = htmlPath.indexOf('/');
        int targetPathLength = target.htmlPath.indexOf('/');
        // Both pages are in folders. The same folder drops the prefix, so "guide/a.html" to
        // "guide/b.html" gives "b.html"; a different folder gives "../ref/c.html".
        if (pathLength >= 0 && targetPathLength >= 0) {
            String path = htmlPath.substring(0, pathLength);
            String targetPath = target.htmlPath.substring(0, targetPathLength);
            if (path.equals(targetPath)) {
                result = target.htmlPath.substring(targetPathLength + 1);
            } else {
                result = "../" + target.htmlPath;
            }
        } else if (pathLength >= 0) {
            result ="../" +  target.htmlPath;
        } else {
            result = target.htmlPath;
        }
        return result;
    }


    /**
     * 
     * @return section key
     */
    public String getSection() {
        return section;
    }
    
    /**
     * 
     * @return title (page header)
     */
    public String getSubtitle() {
        return subtitle;
    }

    /**
     * 
     * @return summary text
     */
    public String getSummary() {
        return summary;
    }
    
}
