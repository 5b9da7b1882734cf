package app.ui;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Index of the help manual: a tree of pages under "/man/", each keyed by its path without
 * extension ("cont/Frm_CUENTAS"). Pages are looked up by that key or by its last part
 * ("Frm_CUENTAS"), which is the name the windows pass to Application.showHelp. Every page is
 * framed by a header (the path from the index) and a footer (the subpages, the page that
 * explains its kind of window, the related page and the copyright).
 */
public abstract class SecurityPolicy
{
    private String title;
    private String copyright;
    private String formsFolder;
    private String processesFolder;
    private String configFolder;
    private String reportsFolder;
    private int fontSize = 12;

    private HelpEntry indexPage;
    private LinkedHashMap pages = new LinkedHashMap(); // String key --> HelpEntry
    private HashMap names = new HashMap(); // String last part --> HelpEntry

    protected SecurityPolicy(String title, String copyright)
    {
        this.title = title;
        this.copyright = copyright;
    }

    /** Name of the page that explains the forms; the "Frm_" pages link to it. */
    protected void setFormsFolder(String name)
    {
        formsFolder = name;
    }

    /** Name of the page that explains the processes; the "Pro_" pages link to it. */
    protected void setProcessesFolder(String name)
    {
        processesFolder = name;
    }

    /** Name of the page that explains the configuration dialogs; pages with an icon link to it. */
    protected void setConfigFolder(String name)
    {
        configFolder = name;
    }

    /** Name of the page that explains the reports; the "Inf_" pages link to it. */
    protected void setReportsFolder(String name)
    {
        reportsFolder = name;
    }

    public void setFontSize(int fontSize)
    {
        this.fontSize = fontSize;
    }

    protected void addPage(String parent, String page, String shortTitle)
    {
        addPage(parent, page, shortTitle, shortTitle, null, null);
    }

    protected void addPage(String parent, String page, String shortTitle, String title)
    {
        addPage(parent, page, shortTitle, title, null, null);
    }

    protected void addPage(String parent, String page, String shortTitle, String title,
            String icon)
    {
        addPage(parent, page, shortTitle, title, icon, null);
    }

    /**
     * A null parent makes the page the index of the manual. The icon is a path relative to the
     * page; the keyword names a related page.
     */
    protected void addPage(String parent, String page, String shortTitle, String title,
            String icon, String keyword)
    {
        HelpEntry entry = new HelpEntry(page, shortTitle, title, icon, keyword);
        if (parent == null)
        {
            indexPage = entry;
        }
        else
        {
            HelpEntry parentEntry = (HelpEntry) pages.get(parent);
            if (parentEntry == null)
                throw new AssertionError("Página de ayuda sin padre: " + parent);
            entry.parent = parentEntry;
            parentEntry.children.add(entry);
        }
        pages.put(page, entry);
        names.put(lastPart(page), entry);
    }

    /** True when the manual has a page for the name. */
    public boolean allows(String name)
    {
        return find(name) != null;
    }

    /** Name of the first page of the manual. */
    public String getIndexPage()
    {
        return indexPage.key;
    }

    /** Resource path of the page below "/man/", or null when the manual has no such page. */
    public String getFileName(String name)
    {
        HelpEntry entry = find(name);
        return entry == null ? null : entry.key + ".html";
    }

    /** The page after this one when the manual is read from the index on, or null. */
    public String getNextPage(String name)
    {
        List order = readingOrder();
        int index = order.indexOf(find(name));
        if (index < 0 || index + 1 >= order.size()) return null;
        return ((HelpEntry) order.get(index + 1)).key;
    }

    /** The page before this one when the manual is read from the index on, or null. */
    public String getPreviousPage(String name)
    {
        List order = readingOrder();
        int index = order.indexOf(find(name));
        if (index <= 0) return null;
        return ((HelpEntry) order.get(index - 1)).key;
    }

    /** Start of the page at url: the document head and the path from the index to it. */
    public InputStream getHeaderStream(URL url, URL backUrl)
    {
        HelpEntry entry = find(url.getPath());
        StringBuilder html = new StringBuilder();
        html.append("<html><head><title>").append(escape(entry == null ? title : entry.title))
            .append("</title></head><body style=\"font-size: ").append(fontSize).append("pt\">\n");
        html.append("<p>");
        if (backUrl != null)
            html.append("<a href=\"").append(backUrl).append("\">Atr&aacute;s</a> | ");
        if (entry != null)
        {
            ArrayList path = new ArrayList();
            for (HelpEntry e = entry.parent; e != null; e = e.parent) path.add(0, e);
            for (int i = 0; i < path.size(); i++)
                html.append(link((HelpEntry) path.get(i))).append(" &gt; ");
            if (entry.icon != null)
                html.append("<img src=\"").append(entry.icon).append("\"> ");
            html.append(escape(entry.shortTitle));
        }
        else
        {
            html.append(escape(title));
        }
        html.append("</p><hr>\n");
        return stream(html);
    }

    /** End of the page at url: its subpages, related pages and the copyright. */
    public InputStream getFooterStream(URL url)
    {
        HelpEntry entry = find(url.getPath());
        StringBuilder html = new StringBuilder("\n<hr>\n");
        if (entry != null)
        {
            if (!entry.children.isEmpty())
            {
                html.append("<ul>\n");
                for (int i = 0; i < entry.children.size(); i++)
                    html.append("<li>").append(link((HelpEntry) entry.children.get(i)))
                        .append("</li>\n");
                html.append("</ul>\n");
            }
            HelpEntry kind = find(kindPage(entry));
            HelpEntry related = find(entry.keyword);
            if ((kind != null && kind != entry) || related != null)
            {
                html.append("<p>V&eacute;ase tambi&eacute;n:");
                if (kind != null && kind != entry) html.append(' ').append(link(kind));
                if (related != null) html.append(' ').append(link(related));
                html.append("</p>\n");
            }
        }
        html.append("<p><small>").append(escape(title)).append(" ").append(copyright)
            .append("</small></p>\n</body></html>\n");
        return stream(html);
    }

    private String kindPage(HelpEntry entry)
    {
        String name = lastPart(entry.key);
        if (entry.icon != null) return configFolder;
        if (name.startsWith("Frm_")) return formsFolder;
        if (name.startsWith("Pro_")) return processesFolder;
        if (name.startsWith("Inf_")) return reportsFolder;
        return null;
    }

    private List readingOrder()
    {
        ArrayList order = new ArrayList();
        if (indexPage != null) collect(indexPage, order);
        return order;
    }

    private void collect(HelpEntry entry, List order)
    {
        order.add(entry);
        for (int i = 0; i < entry.children.size(); i++)
            collect((HelpEntry) entry.children.get(i), order);
    }

    /** Accepts a key, its last part, or the path of a page URL ("/x/man/cont/index.html"). */
    private HelpEntry find(String name)
    {
        if (name == null) return null;
        HelpEntry entry = (HelpEntry) pages.get(name);
        if (entry != null) return entry;
        String last = lastPart(name);
        if (last.endsWith(".html")) last = last.substring(0, last.length() - 5);
        return (HelpEntry) names.get(last);
    }

    private static String lastPart(String name)
    {
        return name.substring(name.lastIndexOf('/') + 1);
    }

    private static String link(HelpEntry entry)
    {
        // Every page lies one folder below "/man/", so "../" leads back to it.
        return "<a href=\"../" + entry.key + ".html\">" + escape(entry.shortTitle) + "</a>";
    }

    private static String escape(String text)
    {
        return text.replace("&nbsp;", "\u00a0").replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace("\u00a0", "&nbsp;");
    }

    private static InputStream stream(StringBuilder html)
    {
        // Help pages are Latin-1; EntityInputStream turns its accented bytes into entities.
        return new ByteArrayInputStream(html.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private static class HelpEntry
    {
        final String key;
        final String shortTitle;
        final String title;
        final String icon;
        final String keyword;
        HelpEntry parent;
        final ArrayList children = new ArrayList();

        HelpEntry(String key, String shortTitle, String title, String icon, String keyword)
        {
            this.key = key;
            this.shortTitle = shortTitle;
            this.title = title;
            this.icon = icon;
            this.keyword = keyword;
        }
    }
}
