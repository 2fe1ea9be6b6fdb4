package com.brinoro.tools.gui.crawler;

import com.ideit.web.Resource;
import com.ideit.web.ResourceHttpMetaData;
import com.ideit.web.ResourceMetaData;
import com.ideit.web.Web;
import com.ideit.web.WebConstraint;
import com.ideit.web.WebHandler;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import se.pureit.swing.layout.AlignLayout;
import se.pureit.util.i18n.I18N;

/**
* Displays statistics on resources. That is, content-types,
* and resource-sizes.
*
*/
class StatisticsPanel
        extends JPanel {

    /**
     * Constant identifying any resource type.
     */
    private static final int TYPE_ANY = 0;
    /**
     * Constant identifying html/text resource.
     */
    private static final int TYPE_HTML = 1;
    /**
     * Constant identifying image resource.
     */
    private static final int TYPE_IMAGE = 2;
    /**
     * Constant identifying pdf resource.
     */
    private static final int TYPE_PDF = 3;
    /**
     * Constant identifying multimedia resource.	
     */
    private static final int TYPE_MULTIMEDIA = 4;
    /**
     * Constant identifying missing/other resource.
     */
    private static final int TYPE_OTHER = 5;
    /**
     * Constant identifying broken(error) resource.
     */
    private static final int TYPE_ERROR = 6;
    /**
     * The number of available resource types
     */
    private static final int TYPE_MAX = 7;
    /**
     * Constant identifying ok resource link.
     */
    private static final int LINK_OK = 0;
    /**
     * Constant identifying broken(error) link.
     */
    private static final int LINK_BROKEN = 1;
    /**
     * The number of link states
     */
    private static final int LINK_MAX = 2;
    /**
     * Constant identifying cacheable resource.
     */
    private static final int CACHE_YES = 0;
    /**
     * Constant identifying private, cacheable resource.
     */
    private static final int CACHE_PRIVATE = 1;
    /**
     * Constant identifying non-cacheable resource.
     */
    private static final int CACHE_NO = 2;
    /**
     * the number of cache options
     */
    private static final int CACHE_MAX = 3;
    /**
     * Labels used for the resource pie.
     */
    private static final String[] typePieLabels = {
        getText("type.total"),
        getText("type.html"),
        getText("type.image"),
        getText("type.pdf"),
        getText("type.multimedia"),
        getText("type.other"),
        getText("type.error")};
    /**
     * Labels used for the links pie.	
     */
    private static final String[] linkPieLabels = {
        getText("link.ok"),
        getText("link.broken")};
    /**
     * Long labels for link pie																		
     */
    private static final String[] linkLongLabels = {
        getText("link.long.ok"),
        getText("link.long.broken")};
    /**
     * Labels used for the cache pie.	
     */
    private static final String[] cachePieLabels = {
        getText("cache.yes"),
        getText("cache.private"),
        getText("cache.no")};
    /**
     * Long validity labels, used for cache pie.			
     */
    private static final String[] cacheLongLabels = {
        getText("cache.long.yes"),
        getText("cache.long.private"),
        getText("cache.long.no")};
    /**
     * The number of resources for each type. This includes total number and errors.
     */
    int[] pageCounts;
    /**
     * The size of the resources for each type.
     */
    int[] sizeCounts;
    /**
     * The number of links (broken or ok).
     */
    int[] linkCounts;
    /**
     * The cache information counts.
     */
    int[] cacheCounts;
    /**
     * The fields used for displaying resource counts.
     */
    JLabel[] countLabels;
    /**
     * The fields used for displaying resource sizes.
     */
    JLabel[] sizeLabels;
    /**
     * The fields used for displaying link counts.
     */
    JLabel[] linkLabels;
    /**
     * The fields used for displaying cache information.
     */
    JLabel[] cacheLabels;
    /**
     * The panel used for displaying the resource count pie.
     */
    PieChartPanel countPie;
    /**
     * The panel used for displaying the resource size pie.
     */
    PieChartPanel sizePie;
    /**
     * The panel used for displaying the cache pie.
     */
    PieChartPanel cachePie;
    private WebHandler webHandler;
    private PureCrawler mainApp;
    /**
     * the timer used to update fields.
     */
    private Timer timer;
    /**
     * Set to true while the panel is added to a visible ancestor.
     */
    private boolean isVisible;

    /**
     * Creates a new statistics panel. The update timer is created
     * but not started.
     */
    StatisticsPanel(WebHandler webHandler, PureCrawler mainApp) {
        this.webHandler = webHandler;
        this.mainApp = mainApp;

        // Each array is indexed by its TYPE_, LINK_ or CACHE_ constants, so its length must equal
        // the matching _MAX value.
        pageCounts = new int[TYPE_MAX];
        sizeCounts = new int[TYPE_MAX];
        linkCounts = new int[LINK_MAX];
        cacheCounts = new int[CACHE_MAX];

        initGUI();
    }

    /**
     * This method starts the timer used to update the statistics panel
     * on regular intevals.
     */
    void jobStarted() {
        timer.start();
    }

    /**
     * This method is called when a job has completed. If the
     * panel is visible its updated. When the last job is completed
     * the timer used to update the panels is stopped.
     */
    public void jobCompleted() {
        // Also responsible for stopping the timer: once the crawler is no longer running,
        // updateStatistics stops it.
        updateStatistics();
    }

    /**
     * This method updates the statistics. This is done by iterating
     * over the web graph and process all resource contained.
     * The method calls the detailed updateStats method and proceeds
     * updates the fields.
     */
    void updateStatistics() {
        // While hidden, no pass is made and the fields keep their last values. The timer check
        // below still runs.
        if (isVisible) {
            Web web = webHandler.getWeb();
            // The whole graph is walked while holding the web's monitor, so any code that changes
            // the web under the same lock waits until this pass ends.
            synchronized (web) {
                // update statistics
                Iterator iterator = web.iterator();

                // get current settings
                SettingsPanel settings = mainApp.getSettings();
                WebConstraint wc = settings.getConstraint();

                updateStats(iterator, wc);
            }
        }

        // stop the timer if the crawler is no longer running
        if (!mainApp.isCrawlerRunning()) {
            // The stop check comes after the pass, so the last call made once the crawler has
            // finished still refreshes a visible panel before the timer ends.
            timer.stop();
        }
    }

    /**
     * This method creates the statistics panel.
     */
    private void initGUI() {
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        setLayout(gridbag);
        JPanel panel = createCountsPanel();
        panel.setBorder(BorderFactory.createTitledBorder("Resource Counts"));
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        add(panel, c);
        panel = createSizesPanel();
        panel.setBorder(BorderFactory.createTitledBorder("Resource Sizes (Kbytes)"));
        c.gridy = 1;
        add(panel, c);
        panel = createCachePanel();
        panel.setBorder(BorderFactory.createTitledBorder("Cacheable Information"));
        c.gridy = 2;
        add(panel, c);

        // create update timer (10 seconds)
        timer = new Timer(10 * 1000, new ActionListener() {

            // A Swing Timer fires on the event dispatch thread, so the full graph walk runs there
            // and blocks the GUI for its duration.
            public void actionPerformed(ActionEvent e) {
                updateStatistics();
            }
        });

        // add ancestor listener, so the statistics are only computed
        // when the panel is visible.
        addAncestorListener(new AncestorListener() {

            public void ancestorAdded(AncestorEvent e) {
                // Set before the update call so the panel is filled as soon as it is shown,
                // without waiting for the next tick.
                isVisible = true;
                updateStatistics();
            }

            public void ancestorMoved(AncestorEvent e) {
            }

            public void ancestorRemoved(AncestorEvent e) {
                // Only stops counting. The timer keeps firing until the crawler is no longer
                // running.
                isVisible = false;
            }
        });
    }

    /**
     * Creates the resource count part of the panel.
     */
    private JPanel createCountsPanel() {
        JPanel grid = new JPanel(new AlignLayout(-1, 2, 6, 0));
        JLabel label;

        // create counts
        countLabels = new JLabel[TYPE_MAX];
        for (int i = 0; i < TYPE_MAX; i++) {
            // Each type adds a name label followed by its value label, so a row is always one pair
            // in that order.
            label = new JLabel(typePieLabels[i] + ":", JLabel.RIGHT);
            grid.add(label);
            label = new JLabel("", JLabel.RIGHT);
            grid.add(label);
            countLabels[i] = label;
        }

        // create pie panel
        countPie = new PieChartPanel(null, true);

        // layout
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        JPanel panel = new JPanel(gridbag);
        c.anchor = GridBagConstraints.WEST;
        gridbag.setConstraints(grid, c);
        panel.add(grid);
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.CENTER;
        gridbag.setConstraints(countPie, c);
        panel.add(countPie);

        return panel;
    }

    /**
     * Create the resource size part of the panel.
     */
    private JPanel createSizesPanel() {
        JPanel grid = new JPanel(new AlignLayout(-1, 2, 6, 0));
        JLabel label;

        // create sizes
        sizeLabels = new JLabel[TYPE_MAX];
        // Stops one short because TYPE_ERROR is the last type, so sizeLabels[TYPE_ERROR] stays
        // null. updateFields skips that index, and TYPE_ERROR must stay the highest TYPE_ constant
        // for this to hold.
        for (int i = 0; i < TYPE_MAX - 1; i++) {
            label = new JLabel(typePieLabels[i] + ":", JLabel.RIGHT);
            grid.add(label);
            label = new JLabel("", JLabel.RIGHT);
            grid.add(label);
            sizeLabels[i] = label;
        }

        // create pie panel
        sizePie = new PieChartPanel(null, true);

        // layout
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        JPanel panel = new JPanel(gridbag);
        c.anchor = GridBagConstraints.WEST;
        gridbag.setConstraints(grid, c);
        panel.add(grid);
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.CENTER;
        gridbag.setConstraints(sizePie, c);
        panel.add(sizePie);

        return panel;
    }

    /**
     * Create the cache information part of the panel.
     */
    private JPanel createCachePanel() {
        JPanel grid = new JPanel(new AlignLayout(-1, 2, 6, 0));
        JLabel label;

        // create counts
        cacheLabels = new JLabel[CACHE_MAX];
        for (int i = 0; i < CACHE_MAX; i++) {
            // The rows use the long cache texts, while the pie uses the short ones from
            // cachePieLabels.
            label = new JLabel(cacheLongLabels[i] + ":", JLabel.RIGHT);
            grid.add(label);
            label = new JLabel("", JLabel.RIGHT);
            grid.add(label);
            cacheLabels[i] = label;
        }

        // create pie panel
        cachePie = new PieChartPanel(null, true);

        // layout
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        JPanel panel = new JPanel(gridbag);
        c.anchor = GridBagConstraints.WEST;
        gridbag.setConstraints(grid, c);
        panel.add(grid);
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.CENTER;
        gridbag.setConstraints(cachePie, c);
        panel.add(cachePie);

        return panel;
    }

    /**
     * Create a label and a field and add them to the panel.
     */
    private JLabel createField(String name) {
        JLabel label = new JLabel(getText("stats." + name) + ": ", JLabel.RIGHT);
        String i18tip = getText("stats." + name + ".tip");
        label.setToolTipText(i18tip);
        add(label);

        // Starts at "0" so the field shows a value before any update.
        JLabel field = new JLabel("0", JLabel.LEFT);
        field.setToolTipText(i18tip);
        add(field);
        return field;
    }

    /**
     * Updates the statistics. This methods iterates through
     * the specified iterator in order to inspect current
     * application state. The number of crawled pages and
     * internal links are updated.
     * @param iterator An iterator pointing to the web graph.
     * @param constraint A web constraint defining which resources that are internal and external.
     */
    void updateStats(Iterator iterator, WebConstraint constraint) {
        Resource resource = null;
        ResourceMetaData meta = null;
        ResourceHttpMetaData httpMeta = null;
        String mimeType = null;

        // clear all fields
        for (int i = 0; i < TYPE_MAX; i++) {
            // Counts are rebuilt from the whole graph on every pass rather than incremented, so
            // they must start from zero here.
            pageCounts[i] = 0;
            sizeCounts[i] = 0;
        }
        for (int i = 0; i < LINK_MAX; i++) {
            linkCounts[i] = 0;
        }
        for (int i = 0; i < CACHE_MAX; i++) {
            cacheCounts[i] = 0;
        }

        // process nodes
        while (iterator.hasNext()) {
            resource = (Resource) iterator.next();
            // resource state
            if ((resource.getState() == 0)
                    || (resource.getState() == 1)
                    || !constraint.allowProtocol(resource.getUrl().getProtocol())) {
                // skip resources in state 0 or 1 and disallowed protocols
            } else if (resource.getState() == 3) {
                // resource wasn't read correctly
                pageCounts[TYPE_ERROR]++;
            } else {
                // Only resources that reach this branch add to TYPE_ANY. Errors are counted in
                // TYPE_ERROR alone, so the total is the sum of HTML, image, PDF, multimedia and
                // other, and excludes errors.
                int size = 0;
                // fetch resource size
                meta = resource.getMetaData();
                // A length of -1 is counted with size 0, so such a resource raises the counts but
                // not the sizes.
                if (meta.getContentLength() != -1) {
                    size = meta.getContentLength();
                }

                pageCounts[TYPE_ANY]++;
                sizeCounts[TYPE_ANY] += size;

                // determine type of resource. This must match the corresponding
                // TYPE_ constants.
                mimeType = resource.getMimeType();
                // The first matching prefix wins, so each resource lands in exactly one type.
                // Using startsWith also matches values with parameters, such as "text/html;
                // charset=UTF-8".
                if (mimeType.startsWith("text/html")) {
                    // html/plain text
                    pageCounts[TYPE_HTML]++;
                    sizeCounts[TYPE_HTML] += size;
                } else if (mimeType.startsWith("image/")) {
                    // image/*;
                    pageCounts[TYPE_IMAGE]++;
                    sizeCounts[TYPE_IMAGE] += size;
                } else if (mimeType.startsWith("application/pdf")) {
                    // application/pdf
                    pageCounts[TYPE_PDF]++;
                    sizeCounts[TYPE_PDF] += size;
                } else if (mimeType.startsWith("video/")
                        || mimeType.startsWith("audio/")) {
                    // video/*, audio/*
                    pageCounts[TYPE_MULTIMEDIA]++;
                    sizeCounts[TYPE_MULTIMEDIA] += size;
                } else {
                    // other
                    pageCounts[TYPE_OTHER]++;
                    sizeCounts[TYPE_OTHER] += size;
                }

                // update cacheable information
                httpMeta = resource.getHttpMetaData();
                // Only codes 1 and 2 are treated specially. Every other value, including
                // unexpected ones, is counted as cacheable.
                switch (httpMeta.getCacheable()) {
                    case 1:
                        // non-cacheable pages
                        cacheCounts[CACHE_NO]++;
                        break;

                    case 2:
                        // private cacheable pages
                        cacheCounts[CACHE_PRIVATE]++;
                        break;

                    default:
                        // cacheable page
                        cacheCounts[CACHE_YES]++;
                        break;
                }
            }
        }

        // this field is calculated as
        // the number of pages - the number of broken links
        linkCounts[LINK_OK] = pageCounts[TYPE_ANY] - linkCounts[LINK_BROKEN];

        updateFields();
    }

    /**
     * Clears all statistics fields.
     */
    void clear() {
        // Only the numbers and pies are reset. The timer and visibility state are left as they
        // are.
        for (int i = 0; i < TYPE_MAX; i++) {
            pageCounts[i] = 0;
            sizeCounts[i] = 0;
        }
        for (int i = 0; i < LINK_MAX; i++) {
            linkCounts[i] = 0;
        }
        for (int i = 0; i < CACHE_MAX; i++) {
            cacheCounts[i] = 0;
        }
        updateFields();
    }

    /**
     * Updates the statistics fields and the pies.
     * If the method isn't called from within the event dispatch
     * thread the method puts the task back into the event dispatch
     * queue.
     */
    private void updateFields() {
        // make sure only the AWT thread updates the fields.
        if (SwingUtilities.isEventDispatchThread()) {
            String value;
            // resource fields and pies
            for (int i = 0; i < TYPE_MAX; i++) {
                // counts
                value = formatNumber(pageCounts[i]);
                countLabels[i].setText(value);
                // sizes
                if (i != TYPE_ERROR) {
                    // Sizes are summed in bytes and shown in whole Kbytes, truncated. For example,
                    // 1500 bytes shows as 1. The total is truncated once, so it can exceed the sum
                    // of the truncated type rows.
                    value = formatNumber(sizeCounts[i] / 1024);
                    sizeLabels[i].setText(value);
                }
            }

            // link fields and pie

            for (int i = 0; i < LINK_MAX; i++) {
            }

            // cache fields and pie
            for (int i = 0; i < CACHE_MAX; i++) {
                value = formatNumber(cacheCounts[i]);
                cacheLabels[i].setText(value);
            }

            // update pies
            countPie.setData(1, TYPE_MAX, pageCounts, typePieLabels);
            sizePie.setData(1, TYPE_MAX - 1, sizeCounts, typePieLabels);
            cachePie.setData(0, CACHE_MAX, cacheCounts, cachePieLabels);

        } else {
            // put task back in AWT queue.
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    // Re-entered on the event dispatch thread. The arrays are read when this runs,
                    // so they show whatever the latest pass left, not a copy from the time of the
                    // call.
                    updateFields();
                }
            });
        }
    }

    /**
     * Formats a number for gui presentation. This method
     * formats the number using the default locale and inserts
     * groupning if necessary.
     * @param number the number to format
     * @return the formatted number as a String.
     */
    private String formatNumber(int number) {
        // A new formatter is made per call, so the default locale is read each time. Only the
        // event dispatch thread calls this.
        NumberFormat nf = NumberFormat.getInstance();
        return nf.format(number);
    }

    /**
     * Returns a textfield label from the resource bundle.
     */
    private static String getText(String key) {
        // Every key gets the "stats." prefix, so "type.html" is looked up as "stats.type.html".
        // The static label arrays call this at class load, so their texts use the locale in effect
        // then.
        return I18N.getString(StatisticsPanel.class, "stats." + key);
    }
}
