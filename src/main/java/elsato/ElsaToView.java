/*
 * Builds the main window of a Swing Application Framework program that searches a network for
 * devices and acts on the one picked in a table. The device list is an observable list bound to
 * the table through Beans Binding. The table's selection comes back through setSelectedElement,
 * which records selectedDevice and turns the per-action enabled flags on or off. Each @Action is
 * tied to buttons and menu items by method name, and its enabledProperty names a boolean property
 * whose change events enable or disable those controls. Search, log download and beep run as
 * Tasks, and their messages and progress reach the status bar through the application's
 * TaskMonitor.
 */
package elsato;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.application.Task;
import org.jdesktop.application.TaskMonitor;
import org.jdesktop.observablecollections.ObservableCollections;

/**
 * The application's main frame.
 */
public class ElsaToView extends FrameView {

    /**
     * Builds the widgets, wires the status bar and browser support, and may start a search.
     * initComponents must run first, because every later step uses fields it creates, such as
     * progressBar, cancelButton and statusMessageLabel.
     */
    public ElsaToView(SingleFrameApplication app) {
        super(app);

        initComponents();

        // status bar initialization - message timeout
        ResourceMap resourceMap = getResourceMap();
        // Milliseconds that a task message stays in the status bar before the timer restores the
        // default text. The value is read from the view's resource bundle.
        int messageTimeout = resourceMap.getInteger("StatusBar.messageTimeout");


        // Fires once after the timeout and puts back the label's resource default. Each new
        // message restarts the timer, so during a burst of messages the latest one stays for the
        // full timeout.
        messageTimer = new Timer(messageTimeout, new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                ResourceMap resourceMap = getResourceMap();
                statusMessageLabel.setText(resourceMap.getString("statusMessageLabel.text"));
            }
        });
        // A one-shot timer: without this it would keep resetting the label at every interval.
        messageTimer.setRepeats(false);
        // The bar and cancel button stay hidden until the TaskMonitor reports that a task has
        // started.
        progressBar.setVisible(false);
        cancelButton.setVisible(false);

        // connecting action tasks to status bar via TaskMonitor
        TaskMonitor taskMonitor = getApplication().getContext().getTaskMonitor();
        // The monitor relays events from whichever task it is tracking, so these handlers serve
        // the search, download and beep tasks alike.
        taskMonitor.addPropertyChangeListener(new java.beans.PropertyChangeListener() {

            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                String propertyName = evt.getPropertyName();
                if ("started".equals(propertyName)) {

                    // A task starts with an indeterminate bar; it switches to determinate only
                    // when a progress event arrives.
                    progressBar.setVisible(true);
                    progressBar.setIndeterminate(true);
                    cancelButton.setVisible(true);

                } else if ("done".equals(propertyName)) {

                    progressBar.setVisible(false);
                    // Resetting to 0 keeps the next task from briefly showing the last task's
                    // value.
                    progressBar.setValue(0);
                    cancelButton.setVisible(false);

                } else if ("message".equals(propertyName)) {

                    String text = (String)(evt.getNewValue());
                    // A null message shows as an empty label. The restart keeps the text up for a
                    // full timeout.
                    statusMessageLabel.setText((text == null) ? "" : text);
                    messageTimer.restart();

                } else if ("progress".equals(propertyName)) {

                    // Task progress is a percentage from 0 to 100, which fits the bar's default
                    // range.
                    int value = (Integer)(evt.getNewValue());
                    progressBar.setVisible(true);
                    progressBar.setIndeterminate(false);

                    progressBar.setValue(value);
                }
            }
        });

        // Browsing needs both a Desktop instance and BROWSE support. Otherwise the flag is
        // switched off, and setWebBrowserEnabled, which checks desktop, will refuse any later
        // request to turn it on.
        if (Desktop.isDesktopSupported()) {
            desktop = Desktop.getDesktop();

            if (desktop == null || !desktop.isSupported(Desktop.Action.BROWSE)) {
                setWebBrowserEnabled(false);
            }
        } else {
            // desktop is final, so every branch must assign it. It is assigned before the setter
            // call because the setter reads it.
            desktop = null;
            setWebBrowserEnabled(false);
        }

        // The startup flag is stored as an int, and any nonzero value counts as on. The task from
        // the action method is run directly by the task service, the same service the framework
        // uses when the action fires.
        if (ElsaToApp.getProperties().getSearchOnStartup() != 0) {
            getContext().getTaskService().execute(searchForDevices());
        }
    }

    /**
     * Creates the about box on first use, centred on the main frame, and reuses it after that.
     */
    @Action
    public void showAboutBox() {
        if (aboutBox == null) {
            JFrame mainFrame = ElsaToApp.getApplication().getMainFrame();
            aboutBox = new ElsaToAboutBox(mainFrame);
            aboutBox.setLocationRelativeTo(mainFrame);
        }
        ElsaToApp.getApplication().show(aboutBox);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Gathers the table and selection bindings so that bindingGroup.bind() at the end
        // activates them together.
        bindingGroup = new org.jdesktop.beansbinding.BindingGroup();

        mainPanel = new javax.swing.JPanel();
        toolBar = new javax.swing.JToolBar();
        searchButton = new javax.swing.JButton();
        separator = new javax.swing.JToolBar.Separator();
        propertiesButton = new javax.swing.JButton();
        separator1 = new javax.swing.JToolBar.Separator();
        webBrowserButton = new javax.swing.JButton();
        downloadLogButton = new javax.swing.JButton();
        separator2 = new javax.swing.JToolBar.Separator();
        beepButton = new javax.swing.JButton();
        scrollPane = new javax.swing.JScrollPane();
        table = new javax.swing.JTable();
        menuBar = new javax.swing.JMenuBar();
        javax.swing.JMenu fileMenu = new javax.swing.JMenu();
        changeNetworkMenuItem = new javax.swing.JMenuItem();
        scanMenuItem = new javax.swing.JMenuItem();
        javax.swing.JMenuItem exitMenuItem = new javax.swing.JMenuItem();
        toolsMenu = new javax.swing.JMenu();
        browserMenuItem = new javax.swing.JMenuItem();
        downloadLogMenuItem = new javax.swing.JMenuItem();
        beepMenuItem = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JSeparator();
        propertiesMenuItem = new javax.swing.JMenuItem();
        jSeparator3 = new javax.swing.JSeparator();
        searchOnStartupCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        javax.swing.JMenu helpMenu = new javax.swing.JMenu();
        javax.swing.JMenuItem aboutMenuItem = new javax.swing.JMenuItem();
        statusPanel = new javax.swing.JPanel();
        javax.swing.JSeparator statusSeparator = new javax.swing.JSeparator();
        statusMessageLabel = new javax.swing.JLabel();
        progressBar = new javax.swing.JProgressBar();
        cancelButton = new javax.swing.JButton();
        tablePopupMenu = new javax.swing.JPopupMenu();
        browserMenuItem2 = new javax.swing.JMenuItem();
        beepMenuItem2 = new javax.swing.JMenuItem();
        jSeparator2 = new javax.swing.JSeparator();
        propertiesMenuItem2 = new javax.swing.JMenuItem();

        mainPanel.setName("mainPanel"); // NOI18N

        toolBar.setFloatable(false);
        toolBar.setRollover(true);
        toolBar.setName("toolBar"); // NOI18N

        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(elsato.ElsaToApp.class).getContext().getResourceMap(ElsaToView.class);
        // Looks up each action by the name of its @Action method in this class, for example
        // "searchForDevices". A name with no matching method gives null, and the control then gets
        // no action.
        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(elsato.ElsaToApp.class).getContext().getActionMap(ElsaToView.class, this);
        searchButton.setAction(actionMap.get("searchForDevices")); // NOI18N
        searchButton.setText(resourceMap.getString("searchButton.text")); // NOI18N
        searchButton.setFocusable(false);
        searchButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        searchButton.setName("searchButton"); // NOI18N
        toolBar.add(searchButton);

        separator.setName("separator"); // NOI18N
        toolBar.add(separator);

        propertiesButton.setAction(actionMap.get("showPropertiesBox")); // NOI18N
        propertiesButton.setText(resourceMap.getString("propertiesButton.text")); // NOI18N
        propertiesButton.setFocusable(false);
        propertiesButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        propertiesButton.setName("propertiesButton"); // NOI18N
        toolBar.add(propertiesButton);

        separator1.setName("separator1"); // NOI18N
        toolBar.add(separator1);

        webBrowserButton.setAction(actionMap.get("showInWebBrowser")); // NOI18N
        webBrowserButton.setFocusable(false);
        webBrowserButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        webBrowserButton.setName("webBrowserButton"); // NOI18N
        webBrowserButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolBar.add(webBrowserButton);

        downloadLogButton.setAction(actionMap.get("downloadLog")); // NOI18N
        downloadLogButton.setFocusable(false);
        downloadLogButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        downloadLogButton.setName("downloadLogButton"); // NOI18N
        downloadLogButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolBar.add(downloadLogButton);

        separator2.setName("separator2"); // NOI18N
        toolBar.add(separator2);

        beepButton.setAction(actionMap.get("beep")); // NOI18N
        beepButton.setFocusable(false);
        beepButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        beepButton.setName("beepButton"); // NOI18N
        beepButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolBar.add(beepButton);

        scrollPane.setBackground(resourceMap.getColor("scrollPane.background")); // NOI18N
        scrollPane.setName("scrollPane"); // NOI18N

        table.setComponentPopupMenu(tablePopupMenu);
        table.setName("table"); // NOI18N
        // Only one row can be selected, matching the single selectedDevice the actions work on.
        table.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);

        // Table rows come from the devices property, read through getDevices. Because that list is
        // observable, additions and clears show up as rows without further calls.
        org.jdesktop.beansbinding.ELProperty eLProperty = org.jdesktop.beansbinding.ELProperty.create("${devices}");
        org.jdesktop.swingbinding.JTableBinding jTableBinding = org.jdesktop.swingbinding.SwingBindings.createJTableBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, this, eLProperty, table);
        // Each column reads one property of the row's device and cannot be edited.
        org.jdesktop.swingbinding.JTableBinding.ColumnBinding columnBinding = jTableBinding.addColumnBinding(org.jdesktop.beansbinding.ELProperty.create("${macAddress}"));
        columnBinding.setColumnName("Mac Address");
        columnBinding.setColumnClass(String.class);
        columnBinding.setEditable(false);
        columnBinding = jTableBinding.addColumnBinding(org.jdesktop.beansbinding.ELProperty.create("${ipAddress}"));
        columnBinding.setColumnName("Ip Address");
        columnBinding.setColumnClass(String.class);
        columnBinding.setEditable(false);
        columnBinding = jTableBinding.addColumnBinding(org.jdesktop.beansbinding.ELProperty.create("${hostName}"));
        columnBinding.setColumnName("Host Name");
        columnBinding.setColumnClass(String.class);
        columnBinding.setEditable(false);
        bindingGroup.addBinding(jTableBinding);
        jTableBinding.bind();
        // Ties the table's selectedElement to this view's selectedElement property, so choosing a
        // row calls setSelectedElement with that row's device.
        org.jdesktop.beansbinding.Binding binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, this, org.jdesktop.beansbinding.ELProperty.create("${selectedElement}"), table, org.jdesktop.beansbinding.BeanProperty.create("selectedElement"));
        bindingGroup.addBinding(binding);

        scrollPane.setViewportView(table);

        javax.swing.GroupLayout mainPanelLayout = new javax.swing.GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        // The toolbar and table stretch across the width. Vertically, the toolbar keeps its
        // preferred height and the table takes the rest.
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(toolBar, javax.swing.GroupLayout.DEFAULT_SIZE, 467, Short.MAX_VALUE)
            .addComponent(scrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 467, Short.MAX_VALUE)
        );
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addComponent(toolBar, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 154, Short.MAX_VALUE))
        );

        menuBar.setName("menuBar"); // NOI18N

        fileMenu.setText(resourceMap.getString("fileMenu.text")); // NOI18N
        fileMenu.setName("fileMenu"); // NOI18N

        changeNetworkMenuItem.setAction(actionMap.get("changeNetwork")); // NOI18N
        changeNetworkMenuItem.setName("changeNetworkMenuItem"); // NOI18N
        fileMenu.add(changeNetworkMenuItem);

        scanMenuItem.setAction(actionMap.get("searchForDevices")); // NOI18N
        scanMenuItem.setName("scanMenuItem"); // NOI18N
        fileMenu.add(scanMenuItem);

        exitMenuItem.setAction(actionMap.get("quit")); // NOI18N
        exitMenuItem.setName("exitMenuItem"); // NOI18N
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        toolsMenu.setText(resourceMap.getString("toolsMenu.text")); // NOI18N
        toolsMenu.setName("toolsMenu"); // NOI18N

        browserMenuItem.setAction(actionMap.get("showInWebBrowser")); // NOI18N
        browserMenuItem.setName("browserMenuItem"); // NOI18N
        toolsMenu.add(browserMenuItem);

        downloadLogMenuItem.setAction(actionMap.get("downloadLog")); // NOI18N
        downloadLogMenuItem.setName("downloadLogMenuItem"); // NOI18N
        toolsMenu.add(downloadLogMenuItem);

        beepMenuItem.setAction(actionMap.get("beep")); // NOI18N
        beepMenuItem.setName("beepMenuItem"); // NOI18N
        toolsMenu.add(beepMenuItem);

        jSeparator1.setName("jSeparator1"); // NOI18N
        toolsMenu.add(jSeparator1);

        propertiesMenuItem.setAction(actionMap.get("showPropertiesBox")); // NOI18N
        propertiesMenuItem.setName("propertiesMenuItem"); // NOI18N
        toolsMenu.add(propertiesMenuItem);

        jSeparator3.setName("jSeparator3"); // NOI18N
        toolsMenu.add(jSeparator3);

        searchOnStartupCheckBoxMenuItem.setAction(actionMap.get("searchOnStartup")); // NOI18N
        searchOnStartupCheckBoxMenuItem.setName("searchOnStartupCheckBoxMenuItem"); // NOI18N
        // The check box starts from the stored flag. Its action, searchOnStartup, writes the flag
        // back after each toggle.
        searchOnStartupCheckBoxMenuItem.setSelected(ElsaToApp.getProperties().getSearchOnStartup() != 0);
        toolsMenu.add(searchOnStartupCheckBoxMenuItem);

        menuBar.add(toolsMenu);

        helpMenu.setText(resourceMap.getString("helpMenu.text")); // NOI18N
        helpMenu.setName("helpMenu"); // NOI18N

        aboutMenuItem.setAction(actionMap.get("showAboutBox")); // NOI18N
        aboutMenuItem.setName("aboutMenuItem"); // NOI18N
        helpMenu.add(aboutMenuItem);

        menuBar.add(helpMenu);

        statusPanel.setName("statusPanel"); // NOI18N

        statusSeparator.setName("statusPanelSeparator"); // NOI18N

        statusMessageLabel.setText(resourceMap.getString("statusMessageLabel.text")); // NOI18N
        statusMessageLabel.setToolTipText(resourceMap.getString("statusMessageLabel.toolTipText")); // NOI18N
        statusMessageLabel.setName("statusMessageLabel"); // NOI18N

        progressBar.setName("progressBar"); // NOI18N

        // Runs cancelTask, which cancels every task the monitor lists.
        cancelButton.setAction(actionMap.get("cancelTask")); // NOI18N
        cancelButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
        cancelButton.setName("cancelButton"); // NOI18N

        javax.swing.GroupLayout statusPanelLayout = new javax.swing.GroupLayout(statusPanel);
        statusPanel.setLayout(statusPanelLayout);
        statusPanelLayout.setHorizontalGroup(
            statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(statusSeparator, javax.swing.GroupLayout.DEFAULT_SIZE, 467, Short.MAX_VALUE)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, statusPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(statusMessageLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 197, Short.MAX_VALUE)
                .addComponent(progressBar, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cancelButton)
                .addContainerGap())
        );
        statusPanelLayout.setVerticalGroup(
            statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(statusPanelLayout.createSequentialGroup()
                .addComponent(statusSeparator, javax.swing.GroupLayout.PREFERRED_SIZE, 2, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(progressBar, javax.swing.GroupLayout.Alignment.TRAILING, 0, 0, Short.MAX_VALUE)
                    .addComponent(cancelButton, javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(statusMessageLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 14, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        tablePopupMenu.setName("tablePopupMenu"); // NOI18N

        // The popup uses the same actions as the toolbar and menus, so its items share their
        // enabled state.
        browserMenuItem2.setAction(actionMap.get("showInWebBrowser")); // NOI18N
        browserMenuItem2.setName("browserMenuItem2"); // NOI18N
        tablePopupMenu.add(browserMenuItem2);

        beepMenuItem2.setAction(actionMap.get("beep")); // NOI18N
        beepMenuItem2.setName("beepMenuItem2"); // NOI18N
        tablePopupMenu.add(beepMenuItem2);

        jSeparator2.setName("jSeparator2"); // NOI18N
        tablePopupMenu.add(jSeparator2);

        propertiesMenuItem2.setAction(actionMap.get("showPropertiesBox")); // NOI18N
        propertiesMenuItem2.setName("propertiesMenuItem2"); // NOI18N
        tablePopupMenu.add(propertiesMenuItem2);

        setComponent(mainPanel);
        setMenuBar(menuBar);
        setStatusBar(statusPanel);

        // Runs only after all bindings are added, so the table and selection bindings become live
        // together.
        bindingGroup.bind();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Opens a new properties dialog for the current selectedDevice each time. The action is
     * enabled only by setSelectedElement after a device is stored, or when a download finishes,
     * which also needs a selected device.
     */
    @Action(enabledProperty="propertiesEnabled")
    public void showPropertiesBox() {
        JFrame mainFrame = ElsaToApp.getApplication().getMainFrame();
        ElsaToPropertiesBox propertiesBox = new ElsaToPropertiesBox(mainFrame, this.selectedDevice);
        propertiesBox.setLocationRelativeTo(mainFrame);
        ElsaToApp.getApplication().show(propertiesBox);
    }

    @Action(enabledProperty="searchEnabled")
    public Task searchForDevices() {
        Task task = new SearchForDevicesTask(getApplication(), Collections.synchronizedList(devices));
        task.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                String propertyName = evt.getPropertyName();
                if ("started".equals(propertyName)) {

                    // While searching, every action is switched off, including search itself, so a
                    // second search cannot overlap.
                    setSearchEnabled(false);
                    setPropertiesEnabled(false);
                    setWebBrowserEnabled(false);
                    setDownloadLogEnabled(false);
                    setBeepEnabled(false);
                } else if ("done".equals(propertyName)) {

                    // Only search comes back here. The other actions return when
                    // setSelectedElement runs for a newly chosen row.
                    setSearchEnabled(true);
                }
            }
        });
        return task;
    }

    /**
     * Runs two discovery passes in turn on a background thread, one for each client type. Replies
     * arrive through packetRecieved and are parsed into devices and published. process then adds
     * them to the view's list on the event thread.
     */
    private class SearchForDevicesTask extends Task<List<AbstractDevice>, AbstractDevice> implements PacketRecievedListener {
        /**
         * The client of the current pass. packetRecieved checks its type to choose a parser, so
         * the field must hold the new client before that client starts.
         */
        private Client client;
        private List<AbstractDevice> devices;

        SearchForDevicesTask(Application app, List<AbstractDevice> devices) {
            super(app);
            this.devices = devices;
        }

        /**
         * Handles each reply packet. Replies after cancellation are dropped. A packet the parser
         * rejects with IllegalArgumentException is only printed to standard error, while an
         * IOException is shown in a dialog on the frame.
         */
        public void packetRecieved(PacketRecievedEvent evt) {
            try {
                if (!this.isCancelled()) {
                    if (client instanceof NECIDClient) {
                        AbstractDevice device = NECIDScanResponse.getDevice(evt.getPacket());
                        // publish queues the device for process, which may receive several devices
                        // in one batch.
                        publish(device);
                    } else if (client instanceof HICPClient) {
                        AbstractDevice device = HICPScanResponse.getDevice(evt.getPacket());
                        publish(device);
                    }
                }
            } catch (IllegalArgumentException ex) {
                System.err.println(ex);
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(getFrame(), ex.getMessage());
            }
        }

        @Override protected List<AbstractDevice> doInBackground() throws InterruptedException, IOException {
            // A task cancelled before it begins returns at once without touching the list or the
            // network.
            if (this.isCancelled()) {
                return null;
            }
            // This message reaches the status bar through the TaskMonitor listener in the
            // constructor.
            setMessage(ElsaToView.this.getResourceMap().getString("StatusBar.searchStartMessage"));

            // The table is bound to the list, so it is cleared on the event thread, ahead of
            // the devices that this run publishes.
            if (devices.size() > 0) {
                SwingUtilities.invokeLater(devices::clear);
            }
            try {
                client = new NECIDClient();
                client.addPacketRecievedListener(this);
                // Each client is started with its protocol's timeout before its search is sent.
                client.start(NECIDClient.NECID_TIMEOUT);
                // The target address comes from the stored properties. getByName throws
                // UnknownHostException, an IOException, for an address it cannot resolve, and that
                // fails the task and calls failed().
                client.sendSearch(InetAddress.getByName(ElsaToApp.getProperties().getNetworkAddress()));
                // The NEC ID client is stopped before the HICP client takes its place; the finally
                // block stops the client held in the field when the block exits.
                client.stop();
                client = new HICPClient();
                client.addPacketRecievedListener(this);
                client.start(HICPClient.HICP_TIMEOUT);
                client.sendSearch(InetAddress.getByName(ElsaToApp.getProperties().getNetworkAddress()));
            } finally {
                if (client != null)
                    client.stop();
            }
            // Returns the shared list, whose size succeeded then reports.
            return devices;
        }

        /**
         * The parameter is the published batch; this.devices is the synchronized wrapper around
         * the view's observable list.
         */
        @Override protected void process(List<AbstractDevice> devices) {

            for (AbstractDevice device : devices) {
                this.devices.add(device);
            }
        }

        @Override protected void succeeded(List<AbstractDevice> devices) {
            // The device count fills the format argument of the resource string.
            setMessage(ElsaToView.this.getResourceMap().getString("StatusBar.searchSuccessMessage", devices.size()));
        }

        @Override protected void failed(Throwable ex) {
            // The failure message includes the exception's message, for example a host that could
            // not be resolved.
            setMessage(ElsaToView.this.getResourceMap().getString("StatusBar.searchFailureMessage", ex.getMessage()));
        }
    }

    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    public void setSearchEnabled(boolean searchEnabled) {
        // Firing with the old and new values lets the framework enable or disable every control
        // whose action names this property. No event is sent when the value does not change.
        boolean oldValue = this.isSearchEnabled();
        this.searchEnabled = searchEnabled;
        firePropertyChange("searchEnabled", oldValue, this.isSearchEnabled());
    }

    public boolean isPropertiesEnabled() {
        return propertiesEnabled;
    }

    public void setPropertiesEnabled(boolean propertiesEnabled) {
        boolean oldValue = this.isPropertiesEnabled();
        this.propertiesEnabled = propertiesEnabled;
        firePropertyChange("propertiesEnabled", oldValue, this.isPropertiesEnabled());
    }

    public boolean isWebBrowserEnabled() {
        return webBrowserEnabled;
    }

    /**
     * A request is honoured only when desktop can browse; otherwise the flag is forced to false.
     * That way the true passed by setSelectedElement or a finished download cannot enable browsing
     * where the platform lacks it.
     */
    public void setWebBrowserEnabled(boolean webBrowserEnabled) {
        boolean oldValue = this.isWebBrowserEnabled();

        if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
            this.webBrowserEnabled = webBrowserEnabled;
        } else {
            this.webBrowserEnabled = false;
        }
        firePropertyChange("webBrowserEnabled", oldValue, this.isWebBrowserEnabled());
    }

    public boolean isDownloadLogEnabled() {
        return downloadLogEnabled;
    }

    public void setDownloadLogEnabled(boolean downloadLogEnabled) {
        boolean oldValue = this.isDownloadLogEnabled();
        this.downloadLogEnabled = downloadLogEnabled;
        firePropertyChange("downloadLogEnabled", oldValue, this.isDownloadLogEnabled());
    }

    /**
     * Copies the selected device's log over HTTP into the chosen file in 1 KB chunks. It reports a
     * percentage when the length is known and stops early when cancelled.
     */
    private class DownloadLogTask extends Task<File, Void> {
        private File file;

        DownloadLogTask(Application app, File file) {
            super(app);
            this.file = file;
        }

        @Override protected File doInBackground() throws ExecutionException {
            // A null file fails the task immediately, before any connection is made.
            if (this.file == null)
                throw new ExecutionException(new Throwable(""));

            ResourceMap resourceMap = ElsaToView.this.getResourceMap();
            setMessage(resourceMap.getString("StatusBar.downloadStartMessage", file.getName()));

            InputStream input = null;
            OutputStream output = null;
            try {
                // The address is read from selectedDevice when the task runs, not when it was
                // created; the path on the device is fixed.
                URL url = new URL(String.format("http://%s/cgi-bin/log.csv", selectedDevice.getIpAddress()));
                URLConnection connection = url.openConnection();

                // getContentLength gives -1 when the server sends no length, and the percentage
                // branch below then stays off.
                int fileLength = connection.getContentLength();
                input = new BufferedInputStream(connection.getInputStream());
                output = new BufferedOutputStream(new FileOutputStream(this.file));

                byte[] buffer = new byte[1024];
                int n, totalBytesRead = 0, percentComplete = 0;

                // Cancellation is checked before each read, so a cancel takes effect after the
                // current chunk. The streams are still closed in finally.
                while (!isCancelled() && (n = input.read(buffer)) != -1) {
                    output.write(buffer, 0, n);

                    totalBytesRead += n;
                    // For example, 512 of 2048 bytes read gives 51200 / 2048 = 25 percent. With no
                    // length given (-1, or 0) the start message stays and the bar indeterminate.
                    if (fileLength > 0) {
                        percentComplete = (totalBytesRead * 100) / fileLength;
                        setMessage(resourceMap.getString("StatusBar.downloadProgressMessage", percentComplete, file.getName()));
                        // The framework turns the byte position within 0..fileLength into the
                        // percentage used by the status bar.
                        setProgress(totalBytesRead, 0, fileLength);
                    }

                    try {
                        // A 100 ms pause after each chunk paces the copy. An interrupt during the
                        // pause, such as the one sent by cancel(true), leaves the loop as an
                        // ExecutionException.
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        throw new ExecutionException(new Throwable(ex.getMessage()));
                    }
                }
            } catch (MalformedURLException ex) {
                // I/O errors are rethrown as ExecutionException that keeps only the message, and
                // the framework passes it to failed().
                throw new ExecutionException(new Throwable(ex.getMessage()));
            } catch (IOException ex) {
                throw new ExecutionException(new Throwable(ex.getMessage()));
            } finally {
                if (input != null) {
                    try {
                        // A failed close of the input is ignored, because every byte received has
                        // already been written out.
                        input.close();
                    } catch (IOException ex) {
                    }
                }
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException ex) {
                        // The last bytes are written on close, so the download fails with it.
                        throw new ExecutionException(new Throwable(ex.getMessage()));
                    }
                }
            }
            return file;
        }

        @Override protected void cancelled() {
            ResourceMap resourceMap = ElsaToView.this.getResourceMap();

            // Runs instead of succeeded or failed when the task was cancelled.
            setMessage(resourceMap.getString("StatusBar.downloadCancelledMessage"));
        }

        @Override protected void failed(Throwable ex) {
            ResourceMap resourceMap = ElsaToView.this.getResourceMap();

            // The failure message names the file only, not the cause.
            setMessage(resourceMap.getString("StatusBar.downloadFailureMessage", file.getName()));
        }

        @Override protected void succeeded(File file) {
            ResourceMap resourceMap = ElsaToView.this.getResourceMap();
            // file is null only if doInBackground returned null, in which case no message is set.
            if (file != null)
                setMessage(resourceMap.getString("StatusBar.downloadSuccessMessage", file.getName()));
        }
    }

    /**
     * Source of the table binding's ${devices}. It returns the live observable list itself, so a
     * change made through it changes the table.
     */
    public List<AbstractDevice> getDevices() {
        return devices;
    }

    /**
     * Acts only when the selected device is a MoxaDevice. The user picks a count from 0 to 255,
     * starting at 10, and is asked again while 0 is chosen. Cancel leaves number at 0, so null is
     * returned and the framework runs nothing.
     */
    @Action(enabledProperty="beepEnabled")
    public Task beep() {
        if (selectedDevice instanceof MoxaDevice) {
            SpinnerNumberModel model;
            JSpinner spinner;
            int number = 0;
            while (number <= 0) {
                model = new SpinnerNumberModel(10, 0, 255, 1);
                spinner = new JSpinner(model);
                if (JOptionPane.showConfirmDialog(getFrame(), spinner, "Beep Count", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
                    // The cast holds because a SpinnerNumberModel built from int arguments holds
                    // Integer values.
                    number = (Integer)spinner.getValue();
                } else {
                    break;
                }
            }
            if (number > 0)
                return new BeepTask(getApplication(), number);
        }
        return null;
    }

    /**
     * Sends one beep request with the chosen count to selectedDevice, through a client started in
     * the background, then stops the client.
     */
    private class BeepTask extends Task<Void, Void> {
        private NECIDClient client;
        private int beepCount = 0;

        BeepTask(Application app, int count) {
            super(app);
            this.client = new NECIDClient();
            this.beepCount = count;
        }

        @Override protected Void doInBackground() {

            try {
                client.start(NECIDClient.NECID_TIMEOUT);
                // The count is narrowed to a byte; for example 200 becomes -56, with the same bit
                // pattern, 0xC8.
                client.sendBeep(InetAddress.getByName(ElsaToApp.getProperties().getNetworkAddress()), selectedDevice, (byte) beepCount);
            } catch (InterruptedException ex) {
                return null;
            } catch (BindException ex) {
                return null;
            } catch (IOException ex) {
                return null;
            } finally {
                // Stopping the client in finally releases it whether the send worked or threw.
                this.client.stop();
            }
            return null;
        }
    }

    public boolean isBeepEnabled() {
        return beepEnabled;
    }

    public void setBeepEnabled(boolean beepEnabled) {
        boolean oldValue = this.isBeepEnabled();
        this.beepEnabled = beepEnabled;
        firePropertyChange("beepEnabled", oldValue, this.isBeepEnabled());
    }

    @Action(enabledProperty = "webBrowserEnabled")
    public void showInWebBrowser() {

        String url = String.format("http://%s/", selectedDevice.getIpAddress());
        if (desktop != null) {
                try {
                    desktop.browse(URI.create(url));
                } catch (IOException ex) {
                    System.err.println(ex);
                }
        }
    }

    /**
     * Asks where to save the selected device's log and builds the download task. It returns null,
     * and nothing runs, when the device is not a MoxaDevice, when the save dialog is dismissed, or
     * when the user answers No or Cancel to overwriting an existing file.
     */
    @Action(enabledProperty = "downloadLogEnabled")
    public Task downloadLog() {
        Task task = null;
        if (selectedDevice instanceof MoxaDevice) {

            File file = null;
            JFileChooser chooser = new JFileChooser();
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            if (chooser.showSaveDialog(getFrame()) == JFileChooser.APPROVE_OPTION) {
                file = chooser.getSelectedFile();

                if (file != null) {
                    ResourceMap resourceMap = getResourceMap();
                    if (file.exists()) {
                        int option;
                        option = JOptionPane.showConfirmDialog(getFrame(), resourceMap.getString("File.existsMessage", file.getName()), "File Exists", JOptionPane.YES_NO_CANCEL_OPTION);
                        if (option == JOptionPane.NO_OPTION || option == JOptionPane.CANCEL_OPTION) {
                            return task;
                        }
                    }
                    task = new DownloadLogTask(getApplication(), file);
                    // Unlike the search listener, the done branch turns every action back on,
                    // because a device was already selected when the download began. Browsing
                    // still depends on desktop support.
                    task.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
                        public void propertyChange(java.beans.PropertyChangeEvent evt) {
                            String propertyName = evt.getPropertyName();
                            if ("started".equals(propertyName)) {

                                setSearchEnabled(false);
                                setPropertiesEnabled(false);
                                setWebBrowserEnabled(false);
                                setDownloadLogEnabled(false);
                                setBeepEnabled(false);
                            } else if ("done".equals(propertyName)) {

                                setSearchEnabled(true);
                                setPropertiesEnabled(true);
                                setWebBrowserEnabled(true);
                                setDownloadLogEnabled(true);
                                setBeepEnabled(true);
                            }
                        }
                    });
                }
            }
        }
        return task;
    }

    /**
     * Always returns null. The view keeps its selection in selectedDevice, which
     * setSelectedElement writes.
     */
    public Object getSelectedElement() {return null;}

    public void setSelectedElement(Object element) {
        // A null or non-device element is ignored, so clearing the selection keeps the previous
        // device and the current enabled flags.
        if (element == null || !(element instanceof AbstractDevice)) { return; }
        selectedDevice = (AbstractDevice)element;

        setPropertiesEnabled(true);
        setWebBrowserEnabled(true);

        // Log download and beep are offered only for MoxaDevice rows; other devices turn them off.
        if (element instanceof MoxaDevice) {
            setDownloadLogEnabled(true);
            setBeepEnabled(true);
        } else {
            setDownloadLogEnabled(false);
            setBeepEnabled(false);
        }
    }

    /**
     * Lets the user edit the search network address, starting from the stored one. Cancel returns
     * null and keeps the old address. Any other text is stored as entered and is used by the next
     * search or beep.
     */
    @Action public void changeNetwork() {
        String address;
        address = JOptionPane.showInputDialog(getFrame(), "Change search network", ElsaToApp.getProperties().getNetworkAddress());
        if (address != null) {
            ElsaToApp.getProperties().setNetworkAddress(address);
        }
    }

    /**
     * When the action runs the check box has already toggled, so its new state is stored as 1 or
     * 0.
     */
    @Action public void searchOnStartup() {
        ElsaToApp.getProperties().setSearchOnStartup((searchOnStartupCheckBoxMenuItem.isSelected() ? 1 : 0));
    }

    /**
     * Cancels every task the monitor lists, interrupting those that are running.
     */
    @Action public void cancelTask() {
        List<Task> tasks = getContext().getTaskMonitor().getTasks();
        for (Task task : tasks) {
            task.cancel(true);
        }
    }

    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JButton beepButton;
    private javax.swing.JMenuItem beepMenuItem;
    private javax.swing.JMenuItem beepMenuItem2;
    private javax.swing.JMenuItem browserMenuItem;
    private javax.swing.JMenuItem browserMenuItem2;
    private javax.swing.JButton cancelButton;
    private javax.swing.JButton downloadLogButton;
    private javax.swing.JMenuItem downloadLogMenuItem;
    private javax.swing.JMenuItem changeNetworkMenuItem;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JSeparator jSeparator2;
    private javax.swing.JSeparator jSeparator3;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JMenuBar menuBar;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JButton propertiesButton;
    private javax.swing.JMenuItem propertiesMenuItem;
    private javax.swing.JMenuItem propertiesMenuItem2;
    private javax.swing.JMenuItem scanMenuItem;
    private javax.swing.JScrollPane scrollPane;
    private javax.swing.JButton searchButton;
    private javax.swing.JCheckBoxMenuItem searchOnStartupCheckBoxMenuItem;
    private javax.swing.JToolBar.Separator separator;
    private javax.swing.JToolBar.Separator separator1;
    private javax.swing.JToolBar.Separator separator2;
    private javax.swing.JLabel statusMessageLabel;
    private javax.swing.JPanel statusPanel;
    private javax.swing.JTable table;
    private javax.swing.JPopupMenu tablePopupMenu;
    private javax.swing.JToolBar toolBar;
    private javax.swing.JMenu toolsMenu;
    private javax.swing.JButton webBrowserButton;
    private org.jdesktop.beansbinding.BindingGroup bindingGroup;
    // End of variables declaration//GEN-END:variables

    private final Timer messageTimer;

    /**
     * Before any device is selected, search is the only enabled action.
     */
    private boolean propertiesEnabled = false;
    private boolean searchEnabled = true;
    private boolean beepEnabled = false;
    private boolean webBrowserEnabled = false;
    private boolean downloadLogEnabled = false;

    /**
     * Created on first use by showAboutBox and then reused.
     */
    private JDialog aboutBox = null;
    /**
     * The device the actions work on. It stays set after a search clears the list, until another
     * row is chosen.
     */
    private AbstractDevice selectedDevice = null;

    /**
     * An observable list, so the table binding is notified of every add and clear.
     */
    private final List<AbstractDevice> devices = ObservableCollections.observableList(new LinkedList<AbstractDevice>());

    /**
     * Null when the platform has no Desktop support. showInWebBrowser and setWebBrowserEnabled
     * both check it.
     */
    private final Desktop desktop;

}
