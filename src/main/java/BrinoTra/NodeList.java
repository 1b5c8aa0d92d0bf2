/*
 * A plain ArrayList subtype used for lists of parsed nodes.
 */
package BrinoTra;

import java.util.ArrayList;

public class NodeList<T> extends ArrayList<T> {
}
