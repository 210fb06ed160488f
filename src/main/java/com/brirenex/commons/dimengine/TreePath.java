package com.brirenex.commons.dimengine;

import com.brirenex.jasperserver.api.JSException;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A list of path segments whose string form is "/a/b". A segment containing '/' is written as
 * "%2F" in that string. Null segments are never stored.
 */
public class TreePath extends AbstractList<String> implements Serializable {

    private List<String> pathElements;

    public TreePath() {
        pathElements = new ArrayList<String>();
    }

    public TreePath(String pathAsString) {
        pathElements = parsePath(pathAsString);
    }

    /**
     * Copies the list, so later changes to the caller's list do not affect this path.
     */
    public TreePath(List<String> pathElements) {
        rejectNulls(pathElements);
        this.pathElements = new ArrayList<String>(pathElements);
    }

    /**
     * Copies the other path's segments, so the two paths can change independently.
     */
    public TreePath(TreePath path) {
        this.pathElements = new ArrayList<String>(path.getPathElements());
    }

    private static void rejectNulls(List<String> pathElements) throws JSException {
        for(String pathElement: pathElements) rejectNull(pathElement);
    }

    private static void rejectNull(String pathElement) throws JSException {
        if (pathElement == null) {
            throw new JSException("Null is not allowed in the path.");
        }
    }

    /**
     * AbstractList.add(E) calls this method with index size(), so appends are null-checked here as
     * well.
     */
    public void add(int index, String pathElement) {
        rejectNull(pathElement);
        pathElements.add(index, pathElement);
    }

    public String set(int index, String element) {
        rejectNull(element);
        return pathElements.set(index, element);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    @Deprecated
    public List<String> getPathElements() {
        return Collections.unmodifiableList(pathElements);
    }


    public String get(int index) {
        return pathElements.get(index);
    }

    public int size() {
        return pathElements.size();
    }

	/*
	 * Here we encode forward slashes as '%2F' whenever they appear in the top
	 * level headers. This is because '/' is the separator of nodes in TreePath.
	 * This is the inverse of the 'withDecodedForwardSlash' method that is used
	 * when this string is parsed into a TreePath.
	 */
    public String toString() {
        StringBuilder path = new StringBuilder();
        for (String pathElement : pathElements) {
            path.append('/').append(withEncodedForwardSlash(pathElement));
        }
        return path.toString();
    }

    /**
     * Returns length of path.
     *
     * @param path a string representation of path admitted by parsePath method.
     * @return the number of path elements, 0 for an empty string
     * @throws IllegalArgumentException if a non-empty path doesn't start with '/'
     *
     * @see #parsePath(String)
     */
    public static int getPathLength(String path) {
        return parsePath(path).size();
    }

    /**
     * A null path throws a NullPointerException. "" gives an empty list, and "/" gives one empty
     * segment. String.split drops trailing empty segments, so "/a/" gives ["a"]. "//a" gives ["",
     * "a"]. Each segment is decoded from "%2F" back to '/'.
     */
    public static List<String> parsePath(String path) {
        List<String> nodes = new ArrayList<String>();
        if (path.isEmpty()) {
            return nodes;
        }

        if (path.startsWith("/")) {
            path = path.substring(1);
            for(String node: path.split("/")) {
                nodes.add(withDecodedForwardSlash(node));
            }
        } else {
            throw new IllegalArgumentException("Path doesn't start with '/': '" + path + "'");
        }

        return nodes;
    }

    
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Equal only to a TreePath of the same class with the same segments. hashCode depends only
        // on the segments too, so equal paths hash alike.
        if (!super.equals(o)) return false;

        TreePath path = (TreePath) o;

        if (!pathElements.equals(path.pathElements)) return false;

        return true;
    }

    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + pathElements.hashCode();
        return result;
    }


	/*
	 * This method is used to encode top level headers with a dynamic content of
	 * slash which is the node separator of a TreePath
	 */
	private static String withEncodedForwardSlash( String pathElement )
	{
		return StringUtils.replace(pathElement, "/", "%2F");
	}
	
	private static String withDecodedForwardSlash( String pathElement )
	{
		return StringUtils.replace(pathElement, "%2F", "/");
	}
	
}
