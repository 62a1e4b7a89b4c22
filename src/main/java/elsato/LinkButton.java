/*
 * A JButton subclass that adds nothing, behaving exactly like JButton.
 */
package elsato;

import javax.swing.JButton;

public class LinkButton extends JButton {
}
