// Stand-in for the host platform: Search (class).
package kd.bos.form.control;

public class Search {
}
