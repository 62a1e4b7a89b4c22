/*
 * A modal dialog for viewing and editing one device's network settings and location, with each
 * field bound to a property of that device. Most fields are read-only bindings, so an edit reaches
 * the device only when the apply task saves the bindings back. That task checks and saves the
 * fields on the event thread, asks for a root password, sends the configuration through a client
 * picked by device type, and handles the replies. OK runs the same task and closes the dialog on
 * success, Cancel closes it at once, and an application-wide task-monitor listener locks the
 * buttons while any task runs.
 */
package elsato;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.util.concurrent.FutureTask;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.Task;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.PropertyStateEvent;
import org.jdesktop.beansbinding.Validator;

public class ElsaToPropertiesBox extends JDialog {

	private JButton applyButton;
	private JButton cancelButton;
	private JPanel commonPanel;
	private JCheckBox dhcpCheckBox;
	private JLabel dns1Label;
	private JTextField dns1TextField;
	private JLabel dns2Label;
	private JTextField dns2TextField;
	private JLabel gatewayAddressLabel;
	private JTextField gatewayAddressTextField;
	private JLabel hostNameLabel;
	private JTextField hostNameTextField;
	private JLabel ipAddressLabel;
	private JTextField ipAddressTextField;
	private JLabel locationLabel;
	private JTextField locationTextField;
	private JLabel macAddressLabel;
	private JTextField macAddressTextField;
	private JPanel networkPanel;
	private JButton okButton;
	private JLabel subnetMaskLabel;
	private JTextField subnetMaskTextField;
	private JButton webBrowserButton;
	private BindingGroup bindingGroup;

	private boolean okEnabled = true;
	private boolean cancelEnabled = true;
	private boolean applyEnabled = false;
	// Whether the fields hold edits that no apply has sent to the device yet.
	private boolean changed = false;
	/**
	 * Kept so that doClose can remove the same instance from the application-wide task monitor.
	 */
	private PropertyChangeListener taskMonitorListener;
	private boolean webBrowserEnabled = true;

	/**
	 * Mirrors the DHCP checkbox through the disableFields action. When true, the address fields
	 * are read-only and applying only sets DHCP on the device.
	 */
	private boolean disableFieldsSelected = false;
	private final AbstractDevice device;
	/**
	 * Host names may be 0 to 32 characters long, both ends included, so an empty name passes and
	 * 33 characters fail.
	 */
	private final RangeValidator hostNameValidator = new RangeValidator(0, 32);
	/**
	 * One instance serves the IP, subnet mask and both DNS bindings. The gateway has its own
	 * validator, which also reads the IP and mask fields.
	 */
	private final IPAddressValidator ipAddressValidator = new IPAddressValidator();
	private final GatewayAddressValidator gatewayAddressValidator = new GatewayAddressValidator();
	/**
	 * Null when the platform has no Desktop support, in which case showInWebBrowser does nothing.
	 */
	private final Desktop desktop;

	public ElsaToPropertiesBox(java.awt.Frame parent, AbstractDevice device) {
		super(parent, true);
		this.device = device;
		initComponents();
		// While any application task runs, OK, Cancel and Apply are disabled, so the dialog cannot
		// be closed or applied twice mid-send. When the task is done they are re-enabled; Apply
		// only while there are changes to send, so after a failed attempt but not after a
		// successful one. The listener is removed when the dialog closes.
		Application.getInstance(ElsaToApp.class).getContext().getTaskMonitor().addPropertyChangeListener(taskMonitorListener = new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				String propertyName = evt.getPropertyName();
				if ("started".equals(propertyName)) {
					setOkEnabled(false);
					setCancelEnabled(false);
					setApplyEnabled(false);
				} else if ("done".equals(propertyName)) {
					setOkEnabled(true);
					setCancelEnabled(true);
					setApplyEnabled(changed);
				}
			}
		});
		// The web browser action stays enabled only when a Desktop exists and supports BROWSE.
		if (Desktop.isDesktopSupported()) {
			desktop = Desktop.getDesktop();
			if (desktop == null || !desktop.isSupported(Desktop.Action.BROWSE)) {
				setWebBrowserEnabled(false);
			}
		} else {
			desktop = null;
			setWebBrowserEnabled(false);
		}
	}

	@Action(enabledProperty = "webBrowserEnabled")
	public void showInWebBrowser() {
		String url = String.format("http://%s/", getDevice().getIpAddress());
		if (desktop != null) {
			try {
				desktop.browse(URI.create(url));
			} catch (IOException ex) {
				System.err.println(ex);
			}
		}
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents() {

		bindingGroup = new BindingGroup();

		okButton = new JButton();
		cancelButton = new JButton();
		webBrowserButton = new JButton();
		networkPanel = new JPanel();
		ipAddressLabel = new JLabel();
		macAddressLabel = new JLabel();
		ipAddressTextField = new JTextField();
		macAddressTextField = new JTextField();
		subnetMaskLabel = new JLabel();
		subnetMaskTextField = new JTextField();
		hostNameLabel = new JLabel();
		hostNameTextField = new JTextField();
		dns1Label = new JLabel();
		dns1TextField = new JTextField();
		dns2Label = new JLabel();
		dns2TextField = new JTextField();
		dhcpCheckBox = new JCheckBox();
		gatewayAddressLabel = new JLabel();
		gatewayAddressTextField = new JTextField();
		applyButton = new JButton();
		commonPanel = new JPanel();
		locationLabel = new JLabel();
		locationTextField = new JTextField();

		// The listener must be added before bind(), so that bindingBecameBound already runs for
		// the first binding.
		bindingGroup.addBindingListener(new org.jdesktop.beansbinding.BindingListener() {

			// Any change the group reports on a bound field marks the dialog as changed and
			// enables Apply. The listener on the constructor's task monitor later re-enables Apply
			// from this flag.
			public void targetChanged(Binding binding, PropertyStateEvent event) {
				changed = true;
				ElsaToPropertiesBox.this.setApplyEnabled(true);
			}

			public void sourceChanged(Binding binding, PropertyStateEvent event) {
			}

			public void synced(Binding binding) {
			}

			// Called when saving a field fails. It shows the validator's message and moves focus
			// to the offending component, so the user lands on the field to correct.
			public void syncFailed(Binding binding, Binding.SyncFailure failure) {
				JOptionPane.showMessageDialog(ElsaToPropertiesBox.this,
						failure.getValidationResult().getDescription());
				if (binding.getTargetObject() instanceof JComponent) {
					JComponent targetObject = (JComponent) binding.getTargetObject();
					if (!targetObject.hasFocus()) {
						targetObject.requestFocus();
					}
				}
			}

			public void bindingBecameUnbound(Binding binding) {
			}

			// A binding whose device property is null at bind time disables its component and
			// unbinds it. The apply loop saves only bound bindings, so such fields are never
			// validated or written back.
			public void bindingBecameBound(Binding binding) {
				if (binding.getSourceValueForTarget().getValue() == null) {
					if (binding.getTargetObject() instanceof JComponent) {
						JComponent targetObject = (JComponent) binding.getTargetObject();
						targetObject.setEnabled(false);
					}
					binding.unbind();
				}
			}
		});
		// Titles, labels and the messages used by the validators and the task all come from this
		// class's resource map.
		org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(elsato.ElsaToApp.class).getContext().getResourceMap(ElsaToPropertiesBox.class);
		setTitle(resourceMap.getString("Form.title")); // NOI18N
		setName("Form"); // NOI18N
		setResizable(false);

		// The buttons and the checkbox get their actions from the @Action methods of this class,
		// looked up by method name. Each action's enabled state follows the property named in its
		// annotation.
		org.jdesktop.application.ApplicationActionMap actionMap = org.jdesktop.application.Application.getInstance(elsato.ElsaToApp.class).getContext().getActionMap(ElsaToPropertiesBox.class, this);
		okButton.setAction(actionMap.get("ok")); // NOI18N
		okButton.setName("okButton"); // NOI18N

		cancelButton.setAction(actionMap.get("cancel")); // NOI18N
		cancelButton.setText(resourceMap.getString("cancelButton.text")); // NOI18N
		cancelButton.setName("cancelButton"); // NOI18N

		webBrowserButton.setAction(actionMap.get("showInWebBrowser")); // NOI18N
		webBrowserButton.setText(resourceMap.getString("webBrowserButton.text")); // NOI18N
		webBrowserButton.setName("webBrowserButton"); // NOI18N

		networkPanel.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("networkPanel.border.title"))); // NOI18N
		networkPanel.setName("networkPanel"); // NOI18N

		ipAddressLabel.setText(resourceMap.getString("ipAddressLabel.text")); // NOI18N
		ipAddressLabel.setName("ipAddressLabel"); // NOI18N

		macAddressLabel.setText(resourceMap.getString("macAddressLabel.text")); // NOI18N
		macAddressLabel.setName("macAddressLabel"); // NOI18N

		ipAddressTextField.setName("ipAddressTextField"); // NOI18N

		// READ copies device values into the field. Typed text reaches the device only when the
		// apply task calls saveAndNotify, and that save runs this binding's validator first.
		org.jdesktop.beansbinding.Binding binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ, this, org.jdesktop.beansbinding.ELProperty.create("${device.ipAddress}"), ipAddressTextField, org.jdesktop.beansbinding.BeanProperty.create("text"), "ipAddress"); // NOI18N
		binding.setValidator(ipAddressValidator);
		bindingGroup.addBinding(binding);

		macAddressTextField.setEditable(false);
		macAddressTextField.setName("macAddressTextField"); // NOI18N

		// READ_ONCE copies the MAC address once. The field is not editable, so it only displays
		// the value.
		org.jdesktop.beansbinding.AutoBinding autoBinding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_ONCE, this, org.jdesktop.beansbinding.ELProperty.create("${device.macAddress}"), macAddressTextField, org.jdesktop.beansbinding.BeanProperty.create("text")); // NOI18N
		bindingGroup.addBinding(autoBinding);

		subnetMaskLabel.setText(resourceMap.getString("subnetMaskLabel.text")); // NOI18N
		subnetMaskLabel.setName("subnetMaskLabel"); // NOI18N

		subnetMaskTextField.setName("subnetMaskTextField"); // NOI18N

		org.jdesktop.beansbinding.Binding binding2 = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ, this, org.jdesktop.beansbinding.ELProperty.create("${device.subnetMask}"), subnetMaskTextField, org.jdesktop.beansbinding.BeanProperty.create("text")); // NOI18N
		binding2.setValidator(ipAddressValidator);
		bindingGroup.addBinding(binding2);

		hostNameLabel.setText(resourceMap.getString("hostNameLabel.text")); // NOI18N
		hostNameLabel.setName("hostNameLabel"); // NOI18N

		hostNameTextField.setName("hostNameTextField"); // NOI18N

		org.jdesktop.beansbinding.Binding binding3 = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ, this, org.jdesktop.beansbinding.ELProperty.create("${device.hostName}"), hostNameTextField, org.jdesktop.beansbinding.BeanProperty.create("text")); // NOI18N
		binding3.setValidator(hostNameValidator);
		bindingGroup.addBinding(binding3);

		dns1Label.setText(resourceMap.getString("dns1Label.text")); // NOI18N
		dns1Label.setName("dns1Label"); // NOI18N

		dns1TextField.setName("dns1TextField"); // NOI18N

		org.jdesktop.beansbinding.Binding binding4 = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ, this, org.jdesktop.beansbinding.ELProperty.create("${device.dns1}"), dns1TextField, org.jdesktop.beansbinding.BeanProperty.create("text")); // NOI18N
		binding4.setValidator(ipAddressValidator);
		bindingGroup.addBinding(binding4);

		dns2Label.setText(resourceMap.getString("dns2Label.text")); // NOI18N
		dns2Label.setName("dns2Label"); // NOI18N

		dns2TextField.setName("dns2TextField"); // NOI18N

		org.jdesktop.beansbinding.Binding binding5 = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ, this, org.jdesktop.beansbinding.ELProperty.create("${device.dns2}"), dns2TextField, org.jdesktop.beansbinding.BeanProperty.create("text")); // NOI18N
		binding5.setValidator(ipAddressValidator);
		bindingGroup.addBinding(binding5);

		// The checkbox's selection drives disableFieldsSelected through the action's
		// selectedProperty, while the binding below sets its initial state from the device's DHCP
		// flag.
		dhcpCheckBox.setAction(actionMap.get("disableFields")); // NOI18N
		dhcpCheckBox.setName("dhcpCheckBox"); // NOI18N

		// No validator is set on this binding; the gateway binding below is checked by
		// GatewayAddressValidator against the IP address and subnet mask fields.
		org.jdesktop.beansbinding.Binding binding6 = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ, this, org.jdesktop.beansbinding.ELProperty.create("${device.dhcp}"), dhcpCheckBox, org.jdesktop.beansbinding.BeanProperty.create("selected")); // NOI18N
		bindingGroup.addBinding(binding6);

		gatewayAddressLabel.setText(resourceMap.getString("gatewayAddressLabel.text")); // NOI18N
		gatewayAddressLabel.setName("gatewayAddressLabel"); // NOI18N

		gatewayAddressTextField.setName("gatewayAddressTextField"); // NOI18N

		// The gateway check reads the current text of the IP and mask fields, so it runs against
		// the values being applied rather than those stored in the device.
		org.jdesktop.beansbinding.Binding binding7 = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ, this, org.jdesktop.beansbinding.ELProperty.create("${device.gatewayAddress}"), gatewayAddressTextField, org.jdesktop.beansbinding.BeanProperty.create("text")); // NOI18N
		binding7.setValidator(gatewayAddressValidator);
		bindingGroup.addBinding(binding7);

		GroupLayout networkPanelLayout = new GroupLayout(networkPanel);
		networkPanel.setLayout(networkPanelLayout);
		// The labels form one column and, after a fixed 10-pixel gap, the text fields form a
		// second column that prefers a width of 209 and may stretch. The DHCP checkbox is aligned
		// to the trailing edge.
		networkPanelLayout.setHorizontalGroup(
				networkPanelLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(networkPanelLayout.createSequentialGroup()
						.addContainerGap()
						.addGroup(networkPanelLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(dhcpCheckBox, Alignment.TRAILING)
								.addGroup(networkPanelLayout.createSequentialGroup()
										.addGroup(networkPanelLayout.createParallelGroup(Alignment.LEADING)
												.addComponent(subnetMaskLabel)
												.addComponent(gatewayAddressLabel)
												.addComponent(ipAddressLabel)
												.addComponent(macAddressLabel)
												.addComponent(hostNameLabel)
												.addComponent(dns1Label)
												.addComponent(dns2Label))
												.addGap(10, 10, 10)
												.addGroup(networkPanelLayout.createParallelGroup(Alignment.LEADING)
														.addComponent(dns1TextField, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 209, Short.MAX_VALUE)
														.addComponent(dns2TextField, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 209, Short.MAX_VALUE)
														.addComponent(hostNameTextField, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 209, Short.MAX_VALUE)
														.addComponent(macAddressTextField, GroupLayout.DEFAULT_SIZE, 209, Short.MAX_VALUE)
														.addComponent(ipAddressTextField, GroupLayout.DEFAULT_SIZE, 209, Short.MAX_VALUE)
														.addComponent(gatewayAddressTextField, GroupLayout.DEFAULT_SIZE, 209, Short.MAX_VALUE)
														.addComponent(subnetMaskTextField, GroupLayout.DEFAULT_SIZE, 209, Short.MAX_VALUE))))
														.addContainerGap())
				);
		// The rows run top to bottom as MAC, IP, mask, gateway, host name, DNS 1, DNS 2, then the
		// checkbox, with each label baseline-aligned to its field.
		networkPanelLayout.setVerticalGroup(
				networkPanelLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(networkPanelLayout.createSequentialGroup()
						.addGroup(networkPanelLayout.createParallelGroup(Alignment.BASELINE)
								.addComponent(macAddressLabel)
								.addComponent(macAddressTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(ComponentPlacement.RELATED)
								.addGroup(networkPanelLayout.createParallelGroup(Alignment.BASELINE)
										.addComponent(ipAddressLabel)
										.addComponent(ipAddressTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(ComponentPlacement.RELATED)
										.addGroup(networkPanelLayout.createParallelGroup(Alignment.BASELINE)
												.addComponent(subnetMaskLabel)
												.addComponent(subnetMaskTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
												.addGap(6, 6, 6)
												.addGroup(networkPanelLayout.createParallelGroup(Alignment.BASELINE)
														.addComponent(gatewayAddressLabel)
														.addComponent(gatewayAddressTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
														.addPreferredGap(ComponentPlacement.RELATED)
														.addGroup(networkPanelLayout.createParallelGroup(Alignment.BASELINE)
																.addComponent(hostNameLabel)
																.addComponent(hostNameTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
																.addPreferredGap(ComponentPlacement.RELATED)
																.addGroup(networkPanelLayout.createParallelGroup(Alignment.BASELINE)
																		.addComponent(dns1Label)
																		.addComponent(dns1TextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
																		.addPreferredGap(ComponentPlacement.RELATED)
																		.addGroup(networkPanelLayout.createParallelGroup(Alignment.BASELINE)
																				.addComponent(dns2Label)
																				.addComponent(dns2TextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
																				.addPreferredGap(ComponentPlacement.RELATED)
																				.addComponent(dhcpCheckBox)
																				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				);

		// The minimum, preferred and maximum sizes are all set to 65 by 23, so the Apply button
		// keeps that size in the layout.
		applyButton.setAction(actionMap.get("applyChanges")); // NOI18N
		applyButton.setMaximumSize(new java.awt.Dimension(65, 23));
		applyButton.setMinimumSize(new java.awt.Dimension(65, 23));
		applyButton.setName("applyButton"); // NOI18N
		applyButton.setPreferredSize(new java.awt.Dimension(65, 23));

		commonPanel.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("commonPanel.border.title"))); // NOI18N
		commonPanel.setName("commonPanel"); // NOI18N

		locationLabel.setText(resourceMap.getString("locationLabel.text")); // NOI18N
		locationLabel.setName("locationLabel"); // NOI18N

		locationTextField.setName("locationTextField"); // NOI18N

		// READ_WRITE writes each edit straight into the device's location with no validator,
		// unlike the other fields, which wait for the apply task to save them.
		org.jdesktop.beansbinding.Binding binding8 = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, this, org.jdesktop.beansbinding.ELProperty.create("${device.location}"), locationTextField, org.jdesktop.beansbinding.BeanProperty.create("text")); // NOI18N
		bindingGroup.addBinding(binding8);

		GroupLayout commonPanelLayout = new GroupLayout(commonPanel);
		commonPanel.setLayout(commonPanelLayout);
		commonPanelLayout.setHorizontalGroup(
				commonPanelLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(commonPanelLayout.createSequentialGroup()
						.addContainerGap()
						.addComponent(locationLabel)
						.addPreferredGap(ComponentPlacement.UNRELATED)
						.addComponent(locationTextField, GroupLayout.DEFAULT_SIZE, 254, Short.MAX_VALUE)
						.addContainerGap())
				);
		commonPanelLayout.setVerticalGroup(
				commonPanelLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(commonPanelLayout.createSequentialGroup()
						.addGroup(commonPanelLayout.createParallelGroup(Alignment.BASELINE)
								.addComponent(locationLabel)
								.addComponent(locationTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(Alignment.LEADING)
				.addGroup(Alignment.TRAILING, layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(Alignment.TRAILING)
								.addComponent(commonPanel, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(networkPanel, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addGroup(layout.createSequentialGroup()
										.addComponent(webBrowserButton)
										.addPreferredGap(ComponentPlacement.RELATED, 18, Short.MAX_VALUE)
										.addComponent(okButton, GroupLayout.PREFERRED_SIZE, 67, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(cancelButton)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(applyButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
										.addContainerGap())
				);

		// Gives OK and Cancel the same width.
		layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {cancelButton, okButton});

		layout.setVerticalGroup(
				layout.createParallelGroup(Alignment.LEADING)
				.addGroup(Alignment.TRAILING, layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(commonPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(networkPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.UNRELATED)
						.addGroup(layout.createParallelGroup(Alignment.BASELINE)
								.addComponent(webBrowserButton)
								.addComponent(applyButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(cancelButton)
								.addComponent(okButton))
								.addContainerGap())
				);

		// Binding happens only after every binding has been added, so that each one fills its
		// component and the bindingBecameBound check covers all of them.
		bindingGroup.bind();

		// Packing must follow the layout setup and the binding, because the filled-in text affects
		// the preferred sizes.
		pack();
	}

	/**
	 * Stops following the application's tasks, hides the dialog, then releases its native
	 * resources.
	 */
	private void doClose() {
		// The task monitor belongs to the application and outlives this dialog, so without this
		// removal a closed dialog would keep receiving task events.
		Application.getInstance(ElsaToApp.class).getContext().getTaskMonitor().removePropertyChangeListener(taskMonitorListener);
		setVisible(false);
		dispose();
	}

	public AbstractDevice getDevice() {
		return device;
	}

	public boolean isApplyEnabled() {
		return applyEnabled;
	}

	/**
	 * Firing the change lets the framework enable or disable the applyChanges action. Setting the
	 * same value fires nothing, because firePropertyChange ignores equal old and new values.
	 */
	public void setApplyEnabled(boolean applyEnabled) {
		boolean previousApplyEnabled = isApplyEnabled();
		this.applyEnabled = applyEnabled;
		firePropertyChange("applyEnabled", previousApplyEnabled, isApplyEnabled());
	}

	public boolean isDisableFieldsSelected() {
		return disableFieldsSelected;
	}

	/**
	 * Selecting DHCP makes the six address fields read-only, and clearing it makes them editable
	 * again. The location field is left as it is.
	 */
	public void setDisableFieldsSelected(boolean disableFieldsSelected) {
		boolean previousDisableFieldsSelected = isDisableFieldsSelected();
		this.disableFieldsSelected = disableFieldsSelected;
		ipAddressTextField.setEditable(!disableFieldsSelected);
		subnetMaskTextField.setEditable(!disableFieldsSelected);
		gatewayAddressTextField.setEditable(!disableFieldsSelected);
		hostNameTextField.setEditable(!disableFieldsSelected);
		dns1TextField.setEditable(!disableFieldsSelected);
		dns2TextField.setEditable(!disableFieldsSelected);
		firePropertyChange("disableFieldsSelected", previousDisableFieldsSelected, isDisableFieldsSelected());
	}

	public boolean isOkEnabled() {
		return okEnabled;
	}

	/**
	 * Drives the enabled state of the ok action.
	 */
	public void setOkEnabled(boolean okEnabled) {
		boolean previousOkEnabled = isOkEnabled();
		this.okEnabled = okEnabled;
		firePropertyChange("okEnabled", previousOkEnabled, isOkEnabled());
	}

	public boolean isCancelEnabled() {
		return cancelEnabled;
	}

	/**
	 * Drives the enabled state of the cancel action.
	 */
	public void setCancelEnabled(boolean cancelEnabled) {
		boolean previousCancelEnabled = isCancelEnabled();
		this.cancelEnabled = cancelEnabled;
		firePropertyChange("cancelEnabled", previousCancelEnabled, isCancelEnabled());
	}

	public boolean isWebBrowserEnabled() {
		return webBrowserEnabled;
	}

	/**
	 * Drives the enabled state of the showInWebBrowser action. The constructor clears it when
	 * browsing is unsupported.
	 */
	public void setWebBrowserEnabled(boolean webBrowserEnabled) {
		boolean previousWebBrowserEnabled = isWebBrowserEnabled();
		this.webBrowserEnabled = webBrowserEnabled;
		firePropertyChange("webBrowserEnabled", previousWebBrowserEnabled, isWebBrowserEnabled());
	}

	/**
	 * The framework runs the returned task in the background and reports its start and end to the
	 * task monitor that locks the buttons.
	 */
	@Action(enabledProperty = "applyEnabled")
	public Task applyChanges() {
		return new ApplyChangesTask(Application.getInstance(ElsaToApp.class));
	}

	/**
	 * The body is empty because the framework toggles disableFieldsSelected through
	 * selectedProperty, and setDisableFieldsSelected does the work.
	 */
	@Action(selectedProperty = "disableFieldsSelected")
	public void disableFields(ActionEvent evt) {
	}

	/**
	 * Returns 0 on success and 1 on failure, whether from checking the fields, a cancelled
	 * password prompt, a send error or a failing reply. It also listens to the client for reply
	 * packets.
	 */
	private class ApplyChangesTask extends Task<Integer, Void> implements PacketRecievedListener {

		/**
		 * The client is picked from the device's class. For a MoxaDevice it speaks NECID, and for
		 * a NetbiterDevice it speaks HICP.
		 */
		private Client client;
		/**
		 * Starts at 0. Send errors and reply handling may set it to 1, and doInBackground returns
		 * it once the client has stopped.
		 */
		private int result = 0;

		public ApplyChangesTask(Application app) {
			super(app);
			if (getDevice() instanceof MoxaDevice) {
				client = new NECIDClient();
			} else if (getDevice() instanceof NetbiterDevice) {
				client = new HICPClient();
			}
		}

		@Override
		public void packetRecieved(PacketRecievedEvent ev) {
			try {
				if (!isCancelled()) {
					if (client instanceof NECIDClient) {
						AbstractDevice device = NECIDScanResponse.getDevice(ev.getPacket());
						// The fields are bound to the device, so it is changed on the event thread.
						SwingUtilities.invokeLater(() -> getDevice().overwrite(device));
					} else if (client instanceof HICPClient) {
						// Every HICP packet is treated as an error: its text, with surrounding
						// whitespace trimmed, becomes the message handled below, and the result
						// becomes 1.
						throw new IOException(new String(ev.getPacket().getData()).trim());
					}
				}
			} catch (IllegalArgumentException ex) {
				System.err.println(ex);
				result = 1;
			} catch (IOException ex) {
				try {
					// A purely numeric message is taken as an error code and looked up as
					// "error<code>.text". For example, the message "3" uses the key "error3.text".
					// Any other text is shown as it stands. The message is shown on the event thread.
					Long.parseLong(ex.getMessage());
					org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(elsato.ElsaToApp.class).getContext().getResourceMap(ElsaToPropertiesBox.class);
					SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(ElsaToPropertiesBox.this,
							resourceMap.getString("error" + ex.getMessage() + ".text")));

				} catch (NumberFormatException number) {
					SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(ElsaToPropertiesBox.this, ex.getMessage()));
				}
				result = 1;
			}
		}

		@Override
		protected Integer doInBackground() throws Exception {
			org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(elsato.ElsaToApp.class).getContext().getResourceMap(ElsaToPropertiesBox.class);

			// Checking the fields and asking for the password read and change Swing components and
			// show dialogs, so both run on the event thread. They give the password, or null when a
			// field fails or the prompt is cancelled.
			FutureTask<String> prompt = new FutureTask<String>(() -> {
				// With DHCP selected, no field is checked or saved; only the device's DHCP flag is
				// set before the password prompt.
				if (disableFieldsSelected) {
					device.setDhcp(true);
				} else {
					setMessage(resourceMap.getString("StatusBar.validatingMessage"));
					// Each bound binding is saved in turn, and a non-null result is a sync
					// failure, which syncFailed has already reported. The loop stops at the first
					// failure, so later fields are neither saved nor recolored.
					for (Binding binding : bindingGroup.getBindings()) {
						if (binding.isBound() && (binding.saveAndNotify() != null)) {
							if (binding.getTargetObject() instanceof JTextField) {
								((JTextField) binding.getTargetObject()).setBackground(Color.PINK);
							}
							// No password means failure: the task returns 1 and succeeded() skips its
							// success handling.
							return null;
						} else {
							// A field that saved cleanly gets its normal background back, clearing
							// any pink left by an earlier failed attempt. Disabled or non-editable
							// fields get the look-and-feel's "control" color, and the others get
							// "text".
							javax.swing.UIDefaults defaults = javax.swing.UIManager.getLookAndFeelDefaults();
							if (binding.getTargetObject() instanceof JTextField) {
								JTextField textField = (JTextField) binding.getTargetObject();
								java.awt.Color color = defaults.getColor("text");
								if (!textField.isEnabled() || !textField.isEditable()) {
									color = defaults.getColor("control");
								}
								textField.setBackground(color);
							}
						}
					}
				}

				// Starting with an empty string makes the prompt appear at least once. Confirming
				// with an empty password asks again, and Cancel or closing the dialog yields null.
				String password = "";
				while (password != null && password.length() == 0) {
					JPasswordField passwordField = new JPasswordField(15);
					if (JOptionPane.showConfirmDialog(ElsaToPropertiesBox.this, passwordField, "Root Password", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
						password = new String(passwordField.getPassword());
					} else {
						password = null;
					}
				}
				return password;
			});
			// invokeAndWait blocks until the event thread has run the prompt, so get() returns at
			// once. An exception inside the prompt comes back from get() and makes the task fail.
			SwingUtilities.invokeAndWait(prompt);
			String password = prompt.get();
			// A failed field or a cancelled prompt ends the task with 1 before any client is
			// started.
			if (password == null) {
				return 1;
			}

			try {
				// The listener is added before start so that no reply is missed. The configuration
				// goes to the network address in the application's properties, together with the
				// device and the password.
				setMessage(resourceMap.getString("StatusBar.configurationSendingMessage"));
				client.addPacketRecievedListener(this);
				client.start(Client.TIMEOUT);
				client.sendConfiguration(InetAddress.getByName(ElsaToApp.getProperties().getNetworkAddress()), getDevice(), password);
			} catch (InterruptedException ex) {
				result = 1;
			} catch (IOException ex) {
				result = 1;
			} finally {
				// The client is stopped whether the send worked or failed.
				client.stop();
			}

			// Still 0 unless sending failed or a reply handler set it to 1 while the client was
			// running.
			return result;
		}

		@Override
		protected void succeeded(Integer result) {
			org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(elsato.ElsaToApp.class).getContext().getResourceMap(ElsaToPropertiesBox.class);
			if (result == 0) {
				// An HICP device is told it is rebooting. For another device with DHCP selected,
				// the user is told to rescan, and otherwise no dialog appears.
				if (client instanceof HICPClient) {
					JOptionPane.showMessageDialog(ElsaToPropertiesBox.this,
							resourceMap.getString("task.rebootingMessage"));
				} else if (disableFieldsSelected) {
					JOptionPane.showMessageDialog(ElsaToPropertiesBox.this,
							resourceMap.getString("task.rescanMessage"));
				}
				setMessage(resourceMap.getString("StatusBar.configurationSuccessMessage"));
				// A successful send leaves nothing pending, so Apply is disabled and the changed
				// flag is cleared.
				setApplyEnabled(false);
				changed = false;
			}
		}
	}

	@Action(enabledProperty = "cancelEnabled")
	public void cancel() {
		doClose();
	}

	@Action(enabledProperty = "okEnabled")
	public Task ok() {
		if (applyEnabled) {
			return new OkTask(Application.getInstance(ElsaToApp.class));
		} else {
			doClose();
			return null;
		}
	}

	/**
	 * Same send as Apply, but the dialog closes only on success. On failure it stays open with the
	 * edits for correction.
	 */
	private class OkTask extends ApplyChangesTask {

		public OkTask(Application app) {
			super(app);
		}

		@Override
		protected void succeeded(Integer result) {
			super.succeeded(result);
			if (result == 0) {
				doClose();
			}
		}
	}

	/**
	 * Checks only the string's length against an inclusive range. A null return means valid, and a
	 * failure carries a message formatted with min and max.
	 */
	public class RangeValidator extends Validator<String> {

		private final int min;
		private final int max;

		public RangeValidator(int min, int max) {
			this.min = min;
			this.max = max;
		}

		@Override
		public Result validate(String value) {
			// The value is expected to be non-null, since its length is read at once.
			int length = value.length();

			if (!(length >= min && length <= max)) {
				org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(elsato.ElsaToApp.class).getContext().getResourceMap(ElsaToPropertiesBox.class);
				return new Result(null, resourceMap.getString("rangeValidator.result.text", min, max));
			}

			return null;
		}

		public int getMin() {
			return min;
		}

		public int getMax() {
			return max;
		}
	}

	public class IPAddressValidator extends RangeValidator {

		public IPAddressValidator() {
			super(7, 18);
		}

		@Override
		public Result validate(String value) {
			Result result = super.validate(value);
			org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(elsato.ElsaToApp.class).getContext().getResourceMap(ElsaToPropertiesBox.class);
			if (result != null) {
				return new Result(null, resourceMap.getString("ipValidator.result.error1.text"));
			}
			String[] values = value.split("\\.");

			if (values.length != 4) {
				return new Result(null, resourceMap.getString("ipValidator.result.error1.text"));
			}

			for (String v : values) {
				try {
					int i = Integer.parseInt(v);
					if (i < 0 || i > 255) {
						return new Result(null, resourceMap.getString("ipValidator.result.error2.text", v));
					}
				} catch (NumberFormatException ex) {
					return new Result(null, resourceMap.getString("ipValidator.result.error3.text", v));
				}
			}

			return null;
		}
	}

	/**
	 * Adds two checks to the IP checks: the gateway must differ from the IP field's text and must
	 * share its subnet under the mask field's value.
	 */
	public class GatewayAddressValidator extends IPAddressValidator {

		public GatewayAddressValidator() {
			super();
		}

		@Override
		public Result validate(String value) {
			Result result = super.validate(value);
			org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(elsato.ElsaToApp.class).getContext().getResourceMap(ElsaToPropertiesBox.class);

			if (result != null) {
				return result;
			}

			if (value.compareTo("0.0.0.0") == 0) {
				return null;
			}

			//Check gateway and IP address are not the same
			String[] gatewayIP = value.split("\\.");
			if (gatewayIP.length != 4) {
				return new Result(null, resourceMap.getString("ipValidator.result.error1.text"));
			}

			// The IP and mask are read live from their text fields, not from the device, and have
			// not been validated here. An IP or mask that is not four parts fails with the format
			// message.
			String ip = ipAddressTextField.getText();
			if (ip.compareTo(value) == 0) {
				return new Result(null, resourceMap.getString("gatewayValidator.result.error.text"));
			}

			String[] ipAddressIP = ip.split("\\.");
			if (ipAddressIP.length != 4) {
				return new Result(null, resourceMap.getString("ipValidator.result.error1.text"));
			}

			String[] mask = subnetMaskTextField.getText().split("\\.");
			if (mask.length != 4) {
				return new Result(null, resourceMap.getString("ipValidator.result.error1.text"));
			}

			for (int i = 0; i < 4; i++) {
				String gatewayValue = gatewayIP[i];
				String ipAddressValue = ipAddressIP[i];
				String subnetMask = mask[i];

				try {
					int gateway = Integer.parseInt(gatewayValue);
					int address = Integer.parseInt(ipAddressValue);
					int subnet = Integer.parseInt(subnetMask);
					if ((gateway & subnet) != (address & subnet)) {
						return new Result(null, resourceMap.getString("gatewayValidator.result.error.text"));
					}
				} catch (NumberFormatException ex) {
					return new Result(null, resourceMap.getString("gatewayValidator.result.error.text"));
				}
			}

			return null;
		}
	}
}
