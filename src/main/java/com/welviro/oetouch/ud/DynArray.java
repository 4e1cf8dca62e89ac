/*
 * Holds a delimited record as a tree of Node objects, with one nesting level per delimiter char:
 * the root's children are separated by AM, theirs by VM, then SVM, then char 251. parse turns a
 * string into the tree and Node.appendSubstituted turns it back, so toString, equals and hashCode
 * all work on the serialized text. Positions are 1-based attribute, value and subvalue indexes,
 * where 0 means the whole enclosing level. Getters go through locate without creating anything,
 * while setters create and pad missing levels. Strings containing chars from 248 up are spliced
 * into the serialized text and reparsed, which replaces the whole tree.
 */
package com.welviro.oetouch.ud;

import android.support.annotation.NonNull;

import com.welviro.sdk.util.JsonModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonModel
@JsonSerialize(using = JsonMapping.DynArraySerializer.class)
@JsonDeserialize(using = JsonMapping.DynArrayDeserializer.class)
public class DynArray {
    /**
     * Each node's children are separated by its delimiter and serialized with the delimiter one
     * lower. parse never splits on FM; only raise writes it and lower reads it back.
     */
    public static final char AM = 254;
    public static final char FM = 255;
    public static final char SVM = 252;
    public static final char VM = 253;
    /**
     * Never null: every constructor, storeValue and writeValue assign a non-null node.
     */
    private Node root;

    public DynArray() {
        this.root = new Node();
    }

    /**
     * record must not be null, since parse reads its length.
     */
    public DynArray(String record) {
        this.root = parse(record);
    }

    /**
     * Wraps an existing tree without copying it; get passes only freshly copied nodes here.
     */
    private DynArray(Node node) {
        this.root = node;
    }

    public int dcount() {
        return dcount(0, 0);
    }

    public int dcount(int attribute) {
        return dcount(attribute, 0);
    }

    /**
     * Counts the parts directly under the addressed node. A text node counts 1, or 0 when its text
     * is empty, and a node with neither text nor children counts 0. A text-only attribute still
     * answers value 1, because childAt returns the node itself. So for record "x", dcount(1) is 1
     * and dcount(1,2) is 0.
     */
    public int dcount(int attribute, int value) {
        Node node;
        if (attribute == 0) {
            node = this.root;
        } else if (value == 0) {
            node = this.root.childAt(attribute, false);
        } else {
            node = this.root.childAt(attribute, false);
            if (node != null) {
                node = node.childAt(value, false);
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

    public boolean equals(Object obj) {
        // Records are equal when they serialize alike, so a root holding text "a" equals a root
        // whose single child holds "a".
        if ((obj instanceof DynArray) && toString().equals(obj.toString())) {
            return true;
        }
        return false;
    }

    public DynArray get(int attribute) {
        return get(attribute, 0, 0);
    }

    public DynArray get(int attribute, int value) {
        return get(attribute, value, 0);
    }

    /**
     * The part is deep-copied, so later changes to either record do not reach the other. The copy
     * is wrapped once per nonzero index, which puts it at position 1 of each requested level:
     * get(2,3) yields a record whose <1,1> holds what was at <2,3>. A missing part gives an empty
     * record.
     */
    public DynArray get(int attribute, int value, int subvalue) {
        Node part = locate(attribute, value, subvalue, false);
        if (part == null) {
            return new DynArray();
        }
        part = part.copy();
        if (subvalue > 0) {
            part = new Node(part);
        }
        if (value > 0) {
            part = new Node(part);
        }
        if (attribute > 0) {
            part = new Node(part);
        }
        return new DynArray(part);
    }

    public boolean getBoolean(int attribute) {
        return getBoolean(attribute, 0, 0);
    }

    public boolean getBoolean(int attribute, int value) {
        return getBoolean(attribute, value, 0);
    }

    public boolean getBoolean(int attribute, int value, int subvalue) {
        // Only the exact string "1" is true; "0", empty text, "true" or anything else is false.
        return "1".equals(getString(attribute, value, subvalue));
    }

    public double getDouble(int attribute) {
        return getDouble(attribute, 0, 0);
    }

    public double getDouble(int attribute, int value) {
        return getDouble(attribute, value, 0);
    }

    /**
     * Empty, missing or unparsable text yields 0.0 instead of throwing, so a part holding "abc"
     * reads the same as an absent one.
     */
    public double getDouble(int attribute, int value, int subvalue) {
        String string = getString(attribute, value, subvalue);
        if (string.length() > 0) {
            try {
                return Double.parseDouble(string);
            } catch (NumberFormatException unused) {
            }
        }
        return 0.0d;
    }

    public int getInt(int attribute) {
        return getInt(attribute, 0, 0);
    }

    public int getInt(int attribute, int value) {
        return getInt(attribute, value, 0);
    }

    /**
     * Same fallback: text such as "2.5", or a number outside int range, gives 0.
     */
    public int getInt(int attribute, int value, int subvalue) {
        String string = getString(attribute, value, subvalue);
        if (string.length() > 0) {
            try {
                return Integer.parseInt(string);
            } catch (NumberFormatException unused) {
            }
        }
        return 0;
    }

    public long getLong(int attribute) {
        return getLong(attribute, 0, 0);
    }

    public long getLong(int attribute, int value) {
        return getLong(attribute, value, 0);
    }

    public long getLong(int attribute, int value, int subvalue) {
        String string = getString(attribute, value, subvalue);
        if (string.length() > 0) {
            try {
                return Long.parseLong(string);
            } catch (NumberFormatException unused) {
            }
        }
        return 0;
    }

    @NonNull
    public String getString(int attribute) {
        return getString(attribute, 0, 0);
    }

    @NonNull
    public String getString(int attribute, int value) {
        return getString(attribute, value, 0);
    }

    @NonNull
    public String getString(int attribute, int value, int subvalue) {
        // A text node is returned as it is; a node with children is serialized with the separator
        // it uses inside the full record.
        Node part = locate(attribute, value, subvalue, false);
        if (part == null) {
            return "";
        }
        String text = part.text;
        if (text != null) {
            return text;
        }
        // The separator follows the depth of the position: root AM, attribute VM, value SVM,
        // subvalue 251. For "a" AM "b" VM "c", getString(2) is "b" VM "c".
        char delimiter = SVM;
        if (subvalue > 0) {
            delimiter = 251;
        } else if (value <= 0) {
            delimiter = attribute > 0 ? VM : AM;
        }
        StringBuilder sb = new StringBuilder();
        part.appendTo(sb, delimiter);
        return sb.toString();
    }

    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * Reserializes with every separator one char lower and with each FM inside text written as AM,
     * then reparses. Each level moves one deeper: the attributes become values of attribute 1, and
     * FM-separated text becomes attributes.
     */
    public DynArray lower() {
        StringBuilder sb = new StringBuilder();
        this.root.appendSubstituted(sb, AM, null, null, 3);
        return new DynArray(sb.toString());
    }

    /**
     * Reserializes with every separator one char higher, so values become attributes and subvalues
     * become values. The AM between attributes is written as FM, which parse keeps inside the text
     * instead of splitting on it.
     */
    public DynArray raise() {
        StringBuilder sb = new StringBuilder();
        this.root.appendSubstituted(sb, AM, null, null, 2);
        return new DynArray(sb.toString());
    }

    public void set(int attribute, int content) {
        set(attribute, 0, 0, content);
    }

    public void set(int attribute, long content) {
        set(attribute, 0, 0, content);
    }

    public void set(int attribute, double content) {
        set(attribute, 0, 0, content);
    }

    public void set(int attribute, boolean content) {
        set(attribute, 0, 0, content);
    }

    public void set(int attribute, String content) {
        set(attribute, 0, 0, content);
    }

    public void set(int attribute, int value, int content) {
        set(attribute, value, 0, content);
    }

    public void set(int attribute, int value, long content) {
        set(attribute, value, 0, content);
    }

    public void set(int attribute, int value, double content) {
        set(attribute, value, 0, content);
    }

    public void set(int attribute, int value, boolean content) {
        set(attribute, value, 0, content);
    }

    public void set(int attribute, int value, String content) {
        set(attribute, value, 0, content);
    }

    /**
     * Numeric and boolean text never contains chars from 248 up, so these overloads store directly
     * without a reparse.
     */
    public void set(int attribute, int value, int subvalue, int content) {
        storeValue(attribute, value, subvalue, Integer.toString(content));
    }

    public void set(int attribute, int value, int subvalue, long content) {
        storeValue(attribute, value, subvalue, Long.toString(content));
    }

    public void set(int attribute, int value, int subvalue, double content) {
        storeValue(attribute, value, subvalue, Double.toString(content));
    }

    public void set(int attribute, int value, int subvalue, boolean content) {
        storeValue(attribute, value, subvalue, content ? "1" : "0");
    }

    public void set(int attribute, int value, int subvalue, String content) {
        // Content with marks must turn into structure, so it takes the serialize-and-reparse path;
        // plain text is stored as a single node.
        if (containsMarks(content)) {
            writeValue(attribute, value, subvalue, content);
        } else {
            storeValue(attribute, value, subvalue, content);
        }
    }

    /**
     * Joins the root's children with AM; equals and hashCode depend on this output.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        this.root.appendTo(sb, AM);
        return sb.toString();
    }

    /**
     * With create true, missing levels are created and padded with empty nodes. With create false,
     * a missing part returns null.
     */
    private Node locate(int attribute, int value, int subvalue, boolean create) {
        // Negative indexes are rejected before any descent. Each nonzero index descends one level,
        // so locate(2,0,0) is attribute 2 itself and locate(0,0,0) is the root.
        checkPosition(attribute, value, subvalue);
        Node node = this.root;
        if (node != null && attribute > 0) {
            node = node.childAt(attribute, create);
        }
        if (node != null && value > 0) {
            node = node.childAt(value, create);
        }
        return (node == null || subvalue <= 0) ? node : node.childAt(subvalue, create);
    }

    // Builds the node tree; chars from 248 up to 254 are delimiters, higher ones nest shallower.
    private Node parse(@NonNull String text) {
        // Stack of open nodes, innermost first. delimiter separates the children of the node on
        // top.
        LinkedList stack = new LinkedList();
        // Trace for "a" AM "b" VM "c": the AM adds child "a" to the root. The VM opens a new child
        // of the root, which receives "b" and then the trailing "c".
        Node node = new Node();
        stack.addFirst(node);
        char delimiter = AM;
        int pos = 0;
        int start = 0;
        while (pos < text.length()) {
            char ch = text.charAt(pos);
            if (ch >= 248 && ch < FM) {
                // A delimiter lower than the current one opens deeper levels, pushing one new
                // child per step until the two match.
                while (ch < delimiter) {
                    Node child = new Node();
                    node.addChild(child);
                    stack.addFirst(child);
                    delimiter = (char) (delimiter - 1);
                    node = child;
                }
                // An empty run still adds an empty node so later positions stay aligned; two AMs
                // in a row leave an empty attribute between them.
                if (pos > start) {
                    node.addChild(new Node(text.substring(start, pos)));
                } else {
                    node.addChild(new Node());
                }
                start = pos + 1;
                // A higher delimiter closes levels by popping back to enclosing nodes, so the text
                // that follows lands at the right depth.
                while (ch > delimiter) {
                    stack.removeFirst();
                    node = (Node) stack.peekFirst();
                    delimiter = (char) (delimiter + 1);
                }
            }
            pos++;
        }
        // If no delimiter was seen, the text becomes the root's own text, so "abc" parses to a
        // single text node rather than a list.
        if (pos > start) {
            String substring = text.substring(start, pos);
            List<Node> list = node.children;
            if (list == null) {
                node.text = substring;
            } else {
                list.add(new Node(substring));
            }
        }
        // No delimiter parse handles is above AM, so the root is never popped and stays last on
        // the stack.
        return (Node) stack.getLast();
    }

    private boolean containsMarks(String text) {
        if (text != null) {
            int length = text.length();
            for (int i = 0; i < length; i++) {
                // FM counts too, although parse keeps it as text.
                if (text.charAt(i) >= 248) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * locate with create true runs first, as an argument, so padding makes the target node exist
     * before serialization replaces it with content.
     */
    private void writeValue(int attribute, int value, int subvalue, String content) {
        checkPosition(attribute, value, subvalue);
        StringBuilder sb = new StringBuilder();
        // The target is matched by identity, so it must be a node of this very tree. Marks in the
        // content keep their absolute meaning on reparse: setting <2> to "x" VM "y" gives
        // attribute 2 two values, while an AM inside the content would start a new attribute. With
        // every index 0 the target is the root, so the whole record becomes the content.
        this.root.appendSubstituted(sb, AM, locate(attribute, value, subvalue, true), content, 1);
        this.root = parse(sb.toString());
    }

    private void storeValue(int attribute, int value, int subvalue, String content) {
        checkPosition(attribute, value, subvalue);
        Node node = new Node(content);
        // Attribute 0 replaces the whole tree with one text node, discarding all structure.
        if (attribute == 0) {
            this.root = node;
        } else if (value == 0) {
            this.root.setChild(attribute, node);
        } else if (subvalue == 0) {
            // Missing attributes and values are created and padded with empty nodes before the new
            // node goes in at the last level.
            this.root.childAt(attribute, true).setChild(value, node);
        } else {
            this.root.childAt(attribute, true).childAt(value, true).setChild(subvalue, node);
        }
    }

    /**
     * An index of zero is allowed and means the whole enclosing level. The message drops trailing
     * zeros, so (2,-1,0) reports <2,-1>.
     */
    private void checkPosition(int attribute, int value, int subvalue) {
        if (attribute < 0 || value < 0 || subvalue < 0) {
            LinkedList indexes = new LinkedList();
            indexes.addLast(Integer.valueOf(attribute));
            indexes.addLast(Integer.valueOf(value));
            indexes.addLast(Integer.valueOf(subvalue));
            while (!indexes.isEmpty() && ((Integer) indexes.peekLast()).intValue() == 0) {
                indexes.removeLast();
            }
            StringBuilder sb = new StringBuilder("Invalid DynArray position: <");
            Iterator it = indexes.iterator();
            boolean needsComma = false;
            while (it.hasNext()) {
                Integer num = (Integer) it.next();
                if (needsComma) {
                    sb.append(",");
                }
                needsComma = true;
                sb.append(num);
            }
            sb.append(">");
            throw new IllegalArgumentException(sb.toString());
        }
    }

    /**
     * A node holds either its own text or a list of children. When children are added to a text
     * node, its text is moved into child 1, so that text keeps position 1.
     */
    private static class Node {
        List<Node> children;
        String text;

        Node() {
        }

        Node(String text) {
            this.text = text;
        }

        /**
         * The given node becomes the sole child, at position 1; a null node leaves an empty node.
         */
        Node(Node node) {
            if (node != null) {
                ArrayList arrayList = new ArrayList();
                this.children = arrayList;
                arrayList.add(node);
            }
        }

        /**
         * An empty children list is copied as null, which serializes the same way.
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

        void appendTo(StringBuilder sb, char delimiter) {
            appendSubstituted(sb, delimiter, null, null, 0);
        }

        // Mode 1 writes replacement in place of target, 2 raises delimiters, 3 lowers them.
        void appendSubstituted(StringBuilder sb, char delimiter, Node target, String replacement,
                int mode) {
            // Mode 1 stops at the target and writes the replacement verbatim in place of the
            // target's contents.
            if (target == this && replacement != null && mode == 1) {
                sb.append(replacement);
                return;
            }
            String text = this.text;
            if (text != null) {
                if (mode == 3) {
                    int length = text.length();
                    int pos = 0;
                    while (pos < length) {
                        char ch = this.text.charAt(pos);
                        if (ch == FM) {
                            sb.append(AM);
                        } else {
                            sb.append(ch);
                        }
                        pos++;
                    }
                    return;
                }
                sb.append(text);
                return;
            }
            List<Node> list = this.children;
            if (list != null) {
                boolean needsDelimiter = false;
                for (Node child : list) {
                    if (needsDelimiter) {
                        if (mode == 2 && delimiter < FM) {
                            sb.append((char) (delimiter + 1));
                        } else if (mode == 3 && delimiter > '\u0094') {
                            sb.append((char) (delimiter - 1));
                        } else {
                            sb.append(delimiter);
                        }
                    }
                    // Children are always written with the next lower delimiter, so depth alone
                    // decides each separator.
                    child.appendSubstituted(sb, (char) (delimiter - 1), target, replacement, mode);
                    needsDelimiter = true;
                }
            }
        }

        /**
         * Indexes are 1-based. With create true, pads with empty nodes and moves the node's own
         * text into child 1. With create false, a text-only node answers position 1 with itself and
         * any other missing position with null.
         */
        Node childAt(int position, boolean create) {
            // For a node with text "x", childAt(3, true) leaves children "x", empty, empty and
            // returns the third. childAt(1, false) on the same node returns the node itself.
            int index = position - 1;
            List<Node> list = this.children;
            if (list != null && index < list.size()) {
                return this.children.get(index);
            }
            if (create) {
                if (this.children == null) {
                    this.children = new ArrayList();
                }
                while (index >= this.children.size()) {
                    this.children.add(new Node());
                }
                if (this.text != null) {
                    this.children.get(0).text = this.text;
                    this.text = null;
                }
                return this.children.get(index);
            } else if (this.text == null || index != 0) {
                return null;
            } else {
                return this;
            }
        }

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

        void setChild(int position, Node node) {
            int index = position - 1;
            if (index >= 0) {
                if (this.children == null) {
                    this.children = new ArrayList();
                }
                // Setting position 1 to empty or null text, while there is at most one child,
                // clears the whole node, so a single-part level collapses instead of holding an
                // empty child.
                if (index == 0 && this.children.size() < 2) {
                    if (node.text == null || node.text.isEmpty()) {
                        this.text = null;
                        this.children = null;
                        return;
                    }
                }
                // Own text becomes child 1 first: setting position 3 on text "x" gives "x", empty,
                // then the new node.
                moveTextToChild();
                while (index >= this.children.size()) {
                    this.children.add(new Node());
                }
                this.children.set(index, node);
            }
        }

        /**
         * Called only from parse; existing text moves into child 1 first, so it keeps position 1.
         */
        void addChild(Node node) {
            if (this.children == null) {
                this.children = new ArrayList();
            }
            moveTextToChild();
            this.children.add(node);
        }
    }
}
