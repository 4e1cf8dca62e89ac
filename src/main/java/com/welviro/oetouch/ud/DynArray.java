package com.welviro.oetouch.ud;

import android.support.annotation.NonNull;

import com.welviro.sdk.util.JsonModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A multi-level record held as a tree. Positions are 1-based attribute, value and subvalue
 * indexes. Each node's children are joined by the delimiter of its depth: 254 at the root, then
 * 253, 252 and 251.
 */
@JsonModel
@JsonSerialize(using = JsonMapping.DynArraySerializer.class)
@JsonDeserialize(using = JsonMapping.DynArrayDeserializer.class)
public class DynArray {
    public static final char AM = 254;
    public static final char FM = 255;
    public static final char SVM = 252;
    public static final char VM = 253;
    private Node root;

    public DynArray() {
        this.root = new Node();
    }

    public DynArray(String str) {
        this.root = parse(str);
    }

    private DynArray(Node node) {
        this.root = node;
    }

    /**
     * Returns 0 when the position is missing or empty, 1 when it holds plain text, and otherwise
     * the child count. A record "x" counts 1.
     */
    public int dcount() {
        return dcount(0, 0);
    }

    public int dcount(int i) {
        return dcount(i, 0);
    }

    public int dcount(int i, int i2) {
        Node node;
        if (i == 0) {
            node = this.root;
        } else if (i2 == 0) {
            node = this.root.childAt(i, false);
        } else {
            node = this.root.childAt(i, false);
            if (node != null) {
                node = node.childAt(i2, false);
            }
        }
        if (node == null) {
            return 0;
        }
        if (node.text != null) {
            return node.text.isEmpty() ? 0 : 1;
        }
        List<Node> list = node.children;
        if (list == null) {
            return 0;
        }
        return list.size();
    }

    /**
     * equals and hashCode both use the serialized form. A root holding text "x" therefore equals a
     * root with the single child "x".
     */
    public boolean equals(Object obj) {
        if ((obj instanceof DynArray) && toString().equals(obj.toString())) {
            return true;
        }
        return false;
    }

    public DynArray get(int i) {
        return get(i, 0, 0);
    }

    public DynArray get(int i, int i2) {
        return get(i, i2, 0);
    }

    /**
     * Returns a deep copy wrapped in one parent per nonzero index, so the part sits at position 1
     * on each level. For example, get(2,3).getString(1,1) equals getString(2,3). A missing
     * position gives an empty DynArray.
     */
    public DynArray get(int i, int i2, int i3) {
        Node locate = locate(i, i2, i3, false);
        if (locate == null) {
            return new DynArray();
        }
        locate = locate.copy();
        if (i3 > 0) {
            locate = new Node(locate);
        }
        if (i2 > 0) {
            locate = new Node(locate);
        }
        if (i > 0) {
            locate = new Node(locate);
        }
        return new DynArray(locate);
    }

    public boolean getBoolean(int i) {
        return getBoolean(i, 0, 0);
    }

    public boolean getBoolean(int i, int i2) {
        return getBoolean(i, i2, 0);
    }

    /**
     * Only the exact string "1" is true. "true" and " 1" read as false.
     */
    public boolean getBoolean(int i, int i2, int i3) {
        return "1".equals(getString(i, i2, i3));
    }

    public double getDouble(int i) {
        return getDouble(i, 0, 0);
    }

    public double getDouble(int i, int i2) {
        return getDouble(i, i2, 0);
    }

    /**
     * Missing, empty or unparseable parts yield 0.0, which looks the same as a stored 0.
     */
    public double getDouble(int i, int i2, int i3) {
        String string = getString(i, i2, i3);
        if (string.length() > 0) {
            try {
                return Double.parseDouble(string);
            } catch (NumberFormatException unused) {
            }
        }
        return 0.0d;
    }

    public int getInt(int i) {
        return getInt(i, 0, 0);
    }

    public int getInt(int i, int i2) {
        return getInt(i, i2, 0);
    }

    /**
     * Missing, empty or unparseable parts yield 0.
     */
    public int getInt(int i, int i2, int i3) {
        String string = getString(i, i2, i3);
        if (string.length() > 0) {
            try {
                return Integer.parseInt(string);
            } catch (NumberFormatException unused) {
            }
        }
        return 0;
    }

    public long getLong(int i) {
        return getLong(i, 0, 0);
    }

    public long getLong(int i, int i2) {
        return getLong(i, i2, 0);
    }

    /**
     * Missing, empty or unparseable parts yield 0.
     */
    public long getLong(int i, int i2, int i3) {
        String string = getString(i, i2, i3);
        if (string.length() > 0) {
            try {
                return Long.parseLong(string);
            } catch (NumberFormatException unused) {
            }
        }
        return 0;
    }

    @NonNull
    public String getString(int i) {
        return getString(i, 0, 0);
    }

    @NonNull
    public String getString(int i, int i2) {
        return getString(i, i2, 0);
    }

    /**
     * A part with children is rejoined with the delimiter of the level below the deepest nonzero
     * index. That is 254 for the whole record, 253 inside an attribute, 252 inside a value and 251
     * inside a subvalue.
     */
    @NonNull
    public String getString(int i, int i2, int i3) {
        Node locate = locate(i, i2, i3, false);
        if (locate == null) {
            return "";
        }
        String str = locate.text;
        if (str != null) {
            return str;
        }
        char c = 252;
        if (i3 > 0) {
            c = 251;
        } else if (i2 <= 0) {
            c = i > 0 ? (char) 253 : (char) 254;
        }
        StringBuilder sb = new StringBuilder();
        locate.appendTo(sb, c);
        return sb.toString();
    }

    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * Shifts every delimiter down one level and turns 255 inside text into 254, reversing raise.
     * "a<255>b<254>c" lowers to "a<254>b<253>c".
     */
    public DynArray lower() {
        StringBuilder sb = new StringBuilder();
        this.root.appendSubstituted(sb, AM, null, null, 3);
        return new DynArray(sb.toString());
    }

    /**
     * Shifts every delimiter up one level. Root separators become 255, which parse keeps as text,
     * so "a<254>b<253>c" becomes attributes "a<255>b" and "c".
     */
    public DynArray raise() {
        StringBuilder sb = new StringBuilder();
        this.root.appendSubstituted(sb, AM, null, null, 2);
        return new DynArray(sb.toString());
    }

    public void set(int i, int i2) {
        set(i, 0, 0, i2);
    }

    public void set(int i, long j) {
        set(i, 0, 0, j);
    }

    public void set(int i, double d) {
        set(i, 0, 0, d);
    }

    public void set(int i, boolean z) {
        set(i, 0, 0, z);
    }

    public void set(int i, String str) {
        set(i, 0, 0, str);
    }

    public void set(int i, int i2, int i3) {
        set(i, i2, 0, i3);
    }

    public void set(int i, int i2, long j) {
        set(i, i2, 0, j);
    }

    public void set(int i, int i2, double d) {
        set(i, i2, 0, d);
    }

    public void set(int i, int i2, boolean z) {
        set(i, i2, 0, z);
    }

    public void set(int i, int i2, String str) {
        set(i, i2, 0, str);
    }

    public void set(int i, int i2, int i3, int i4) {
        storeValue(i, i2, i3, Integer.toString(i4));
    }

    public void set(int i, int i2, int i3, long j) {
        storeValue(i, i2, i3, Long.toString(j));
    }

    public void set(int i, int i2, int i3, double d) {
        storeValue(i, i2, i3, Double.toString(d));
    }

    public void set(int i, int i2, int i3, boolean z) {
        storeValue(i, i2, i3, z ? "1" : "0");
    }

    /**
     * Strings holding any char of 248 or above are spliced into the serialized record and
     * reparsed, so their delimiters become structure. Other strings are stored as one text node.
     */
    public void set(int i, int i2, int i3, String str) {
        if (containsMarks(str)) {
            writeValue(i, i2, i3, str);
        } else {
            storeValue(i, i2, i3, str);
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        this.root.appendTo(sb, AM);
        return sb.toString();
    }

    /**
     * With z true, missing levels are created and padded with empty nodes. With z false, a missing
     * part returns null.
     */
    private Node locate(int i, int i2, int i3, boolean z) {
        checkPosition(i, i2, i3);
        Node node = this.root;
        if (node != null && i > 0) {
            node = node.childAt(i, z);
        }
        if (node != null && i2 > 0) {
            node = node.childAt(i2, z);
        }
        return (node == null || i3 <= 0) ? node : node.childAt(i3, z);
    }

    // Builds the node tree; chars from 248 up to 254 are delimiters, higher ones nest shallower.
    private Node parse(@NonNull String str) {
        // Stack of open nodes, innermost first. c is the delimiter that separates the children of
        // the node on top.
        LinkedList linkedList = new LinkedList();
        Node node = new Node();
        linkedList.addFirst(node);
        char c = 254;
        int i = 0;
        int i2 = 0;
        while (i < str.length()) {
            char charAt = str.charAt(i);
            if (charAt >= 248 && charAt < FM) {
                // A deeper delimiter opens nested nodes until its level is reached.
                while (charAt < c) {
                    Node child = new Node();
                    node.addChild(child);
                    linkedList.addFirst(child);
                    c = (char) (c - 1);
                    node = child;
                }
                // Text before a delimiter becomes a child, and two adjacent delimiters give an
                // empty child.
                if (i > i2) {
                    node.addChild(new Node(str.substring(i2, i)));
                } else {
                    node.addChild(new Node());
                }
                i2 = i + 1;
                // A shallower delimiter closes levels back up to its own.
                while (charAt > c) {
                    linkedList.removeFirst();
                    node = (Node) linkedList.peekFirst();
                    c = (char) (c + 1);
                }
            }
            i++;
        }
        // Trailing text becomes the node's own text when nothing was split off, so "x" parses to a
        // text-only root. "a<253>b<254>c" parses to [[a,b],c].
        if (i > i2) {
            String substring = str.substring(i2, i);
            List<Node> list = node.children;
            if (list == null) {
                node.text = substring;
            } else {
                list.add(new Node(substring));
            }
        }
        // The root is the bottom of the stack.
        return (Node) linkedList.getLast();
    }

    private boolean containsMarks(String str) {
        if (str != null) {
            int length = str.length();
            for (int i = 0; i < length; i++) {
                if (str.charAt(i) >= 248) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * locate with z true runs first, as an argument, so padding makes the target node exist before
     * serialization replaces it with str.
     */
    private void writeValue(int i, int i2, int i3, String str) {
        checkPosition(i, i2, i3);
        StringBuilder sb = new StringBuilder();
        this.root.appendSubstituted(sb, AM, locate(i, i2, i3, true), str, 1);
        this.root = parse(sb.toString());
    }

    /**
     * Position 0 replaces the whole record. Intermediate levels are created as needed.
     */
    private void storeValue(int i, int i2, int i3, String str) {
        checkPosition(i, i2, i3);
        Node node = new Node(str);
        if (i == 0) {
            this.root = node;
        } else if (i2 == 0) {
            this.root.setChild(i, node);
        } else if (i3 == 0) {
            this.root.childAt(i, true).setChild(i2, node);
        } else {
            this.root.childAt(i, true).childAt(i2, true).setChild(i3, node);
        }
    }

    /**
     * Only negative indexes fail. The message drops trailing zeros, so (2,-1,0) reports <2,-1>.
     */
    private void checkPosition(int i, int i2, int i3) {
        if (i < 0 || i2 < 0 || i3 < 0) {
            LinkedList linkedList = new LinkedList();
            linkedList.addLast(Integer.valueOf(i));
            linkedList.addLast(Integer.valueOf(i2));
            linkedList.addLast(Integer.valueOf(i3));
            while (!linkedList.isEmpty() && ((Integer) linkedList.peekLast()).intValue() == 0) {
                linkedList.removeLast();
            }
            StringBuilder sb = new StringBuilder("Invalid DynArray position: <");
            Iterator it = linkedList.iterator();
            boolean z = false;
            while (it.hasNext()) {
                Integer num = (Integer) it.next();
                if (z) {
                    sb.append(",");
                }
                z = true;
                sb.append(num);
            }
            sb.append(">");
            throw new IllegalArgumentException(sb.toString());
        }
    }

    /**
     * A node holds either text or children. A text-only node acts as a one-element list at
     * position 1.
     */
    private static class Node {
        List<Node> children;
        String text;

        Node() {
        }

        Node(String str) {
            this.text = str;
        }

        Node(Node node) {
            if (node != null) {
                ArrayList arrayList = new ArrayList();
                this.children = arrayList;
                arrayList.add(node);
            }
        }

        /**
         * Deep copy. An empty child list becomes null in the copy.
         */
        Node copy() {
            Node node = new Node();
            node.text = this.text;
            List<Node> list = this.children;
            if (list != null && list.size() > 0) {
                node.children = new ArrayList();
                for (Node copy : this.children) {
                    node.children.add(copy.copy());
                }
            }
            return node;
        }

        void appendTo(StringBuilder sb, char c) {
            appendSubstituted(sb, c, null, null, 0);
        }

        // Mode 1 writes str in place of node, 2 raises delimiters, 3 lowers them.
        void appendSubstituted(StringBuilder sb, char c, Node node, String str, int i) {
            // Matching is by identity, so only the exact node found by locate is replaced.
            if (node == this && str != null && i == 1) {
                sb.append(str);
                return;
            }
            String str2 = this.text;
            if (str2 != null) {
                if (i == 3) {
                    int length = str2.length();
                    int i2 = 0;
                    while (i2 < length) {
                        char charAt = this.text.charAt(i2);
                        if (charAt == 255) {
                            sb.append(AM);
                        } else {
                            sb.append(charAt);
                        }
                        i2++;
                    }
                    return;
                }
                sb.append(str2);
                return;
            }
            List<Node> list = this.children;
            if (list != null) {
                boolean z = false;
                for (Node next : list) {
                    if (z) {
                        if (i == 2 && c < FM) {
                            sb.append((char) (c + 1));
                        } else if (i == 3 && c > '\u0094') {
                            sb.append((char) (c - 1));
                        } else {
                            sb.append(c);
                        }
                    }
                    // Children are serialized one level deeper, using the next lower delimiter.
                    next.appendSubstituted(sb, (char) (c - 1), node, str, i);
                    z = true;
                }
            }
        }

        /**
         * Indexes are 1-based. With z true, pads with empty nodes and moves the node's own text
         * into child 1. With z false, a text-only node answers position 1 with itself and any
         * other missing position with null.
         */
        Node childAt(int i, boolean z) {
            int i2 = i - 1;
            List<Node> list = this.children;
            if (list != null && i2 < list.size()) {
                return this.children.get(i2);
            }
            if (z) {
                if (this.children == null) {
                    this.children = new ArrayList();
                }
                while (i2 >= this.children.size()) {
                    this.children.add(new Node());
                }
                if (this.text != null) {
                    this.children.get(0).text = this.text;
                    this.text = null;
                }
                return this.children.get(i2);
            } else if (this.text == null || i2 != 0) {
                return null;
            } else {
                return this;
            }
        }

        /**
         * Callers must create the children list first. This turns a text-only node into a list
         * whose first element holds that text.
         */
        private void moveTextToChild() {
            if (this.text != null) {
                if (this.children.size() == 0) {
                    this.children.add(new Node(this.text));
                } else {
                    this.children.set(0, new Node(this.text));
                }
                this.text = null;
            }
        }

        void setChild(int i, Node node) {
            int i2 = i - 1;
            // Positions below 1 are ignored.
            if (i2 >= 0) {
                if (this.children == null) {
                    this.children = new ArrayList();
                }
                // Setting position 1 to empty text on a node with at most one child empties the
                // node entirely. Record "x" set to "" at attribute 1 serializes as "".
                if (i2 == 0 && this.children.size() < 2) {
                    if (node.text == null || node.text.isEmpty()) {
                        this.text = null;
                        this.children = null;
                        return;
                    }
                }
                moveTextToChild();
                while (i2 >= this.children.size()) {
                    this.children.add(new Node());
                }
                this.children.set(i2, node);
            }
        }

        void addChild(Node node) {
            if (this.children == null) {
                this.children = new ArrayList();
            }
            // Text must move into the first child before appending, or it would be lost behind the
            // list.
            moveTextToChild();
            this.children.add(node);
        }
    }
}
