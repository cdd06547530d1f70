package mks.net.http;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Headers is a convenience class for handling related HttpMessage or HttpClient
 * headers. Each instance of headers is a vector of individual Header objects.
 *
 * This class contains routines for reading and writing headers to an InputStream
 * or OutputStream.
 *
 * @see HttpMessage, Header
 */
public class Headers extends Vector {
    static final long   serialVersionUID = -2332028042413763305L;
    private static final String rcsID    = "$Header: Headers.java 1.9 2005/02/21 14:18:42EST Jane Doe (jdoe) Exp  $";

    private static final String messageEndMarker = "";
    private static final String fileEndMarker    = "==endheaders==";

    /**
     * Constructor is the default.
     */
    public Headers() {
        super();
    }

    /**
     * Read new headers from an InputStream.
     *
     * @param in an InputStream - usually a socket stream.
     */
    private void read(InputStream in, boolean isHttpMessage) throws IOException {
        String line;
        String previous_line = null;
        String endMarker = (isHttpMessage) ? messageEndMarker : fileEndMarker;

        while (true) {
            line = HttpMessage.readLine(in);
            if (line == null)
                line = endMarker;

            if (line.equals(endMarker)) {
                if (previous_line != null)
                    add(previous_line);
                return;
            }
            if (previous_line != null &&
                    (line.startsWith(" ") || line.startsWith("\t"))) {
                // Remove any leading whitespace
                int len = line.length();
                int pos;
                char ch;
                for (pos = 0; pos < len; pos++) {
                    ch = line.charAt(pos);
                    if (ch != ' ' && ch != '\t' && ch != '\n')
                        // end of leading whitespace
                        break;
                }
                previous_line = previous_line + line.substring(pos);
            }
            else {
                if (previous_line != null)
                    add(previous_line);
                previous_line = line;
            }
        } // end 'while(true)'
    } // end method 'read'

    /**
     * Write the headers to as OutputStream.
     *
     * @param out an OutputStream.
     */
    private void write(OutputStream out, boolean isHttpMessage) throws IOException {
        String line;
        StringTokenizer st;
        String endMarker = (isHttpMessage) ? messageEndMarker : fileEndMarker;
        String eol       = (isHttpMessage) ? "\r\n" : "\n";

        DataOutputStream dout = new DataOutputStream(out);
        Enumeration e = elements();
        while (e.hasMoreElements()) {
            // Write each Header to a stream
            line = ((Header)e.nextElement()).toString();

            st = new StringTokenizer(line, "\r\n");
            // first time around no LWS indicator needed
            int pass = 1;
            while (st.hasMoreElements()) {
                if (pass > 1) { //write LWS indicator
                    dout.writeBytes(" ");
                }
                dout.writeBytes(st.nextElement() + eol);
                pass++;
            }
        }
        // write end of headers
        dout.writeBytes(endMarker + eol);
    }

    /**
     * Add a new Header to the Headers.
     *
     * @param name headername.
     * @param value header value.
     */
    public void add(String name, String value) {
        this.addElement(new Header(name, value));
    }

    /**
     * Add a new Header to the Headers.
     *
     * @param header a Header object.
     */
    public void add(Header header) {
        this.addElement(header);
    }

    /**
     * Add a new header to List of headers.
     *
     * @param header a Header String
     */
    public void add(String header){
        this.addElement(new Header(header));
    }

    /**
     * Add all of the headers from a Headers object to this Headers object.
     *
     * @param h headers from another object.
     */
    public void add(Headers h) {
        Enumeration e = h.elements();
        while (e.hasMoreElements()) {
            this.addElement(e.nextElement());
        }
    }

    /**
     * Find a Header within a Headers object given the Header name.
     *
     * @param name name of header to find.
     * @return a Header object of name or null if not found.
     */
    public Header find(String name) {
        Header h;
        Enumeration e = this.elements();
        while (e.hasMoreElements()) {
            h = (Header)e.nextElement();
            if (h.nameEquals(name))
                return h;
        }
        return null;
    }

    /**
     * Find a Header within a Headers object given the Header name and return
     * it's value.
     *
     * @param name name of header to find.
     * @return The value of the header as a String or null if not found.
     */
    public String getValue(String name) {
        Header h = find(name);
        return (h == null) ? null : h.getValue();
    }

    /**
     * Find all Headers within a Headers object given the Header name and return
     * their values.
     *
     * @param name name of header to find.
     * @return The values of all instances of the specified header in a Vector
     *         (could be empty) in the order encountered.
     */
    public Vector getValues(String name) {
        Vector retval = new Vector();
        Header h;
        Enumeration e = this.elements();
        while (e.hasMoreElements()) {
            h = (Header)e.nextElement();
            if (h.nameEquals(name))
                retval.addElement(h.getValue());
        }
        return retval;
    }

    /**
     * Find a Cookie passed from the Client.
     * Netscape V2 Draft Cookies look like this:
     *   name=value [; name2=value2]...
     *
     * RFC 2965 HTTP State Management Mechanism looks like this:
     * $Version="1"; session_id="1234", <name>=<value> [; <name>=<value>]...
     *
     * Ignore anything that is not in the form <name>=<value> and also ignore
     * parameters above (the $Version and session_id stuff is discarded).
     *
     * In general, return the first instance of the Cookie not what appears in
     * the $pathname_identifier. That is left to the user.
     *
     * @param cookie_name the name of the cookie to extract.
     * @return The value as a String or null if not found.
     */
    public String getCookieValue(String cookie_name) {
        Vector v = getValues("Cookie");

        StringTokenizer tok;
        String cookie;
        int pos;

        Enumeration e = v.elements();
        while (e.hasMoreElements()) {
            tok = new StringTokenizer((String)e.nextElement(), ";");
            while (tok.hasMoreElements()) {
                cookie = tok.nextToken().trim();
                pos = cookie.indexOf('=');
                // Forget all $name=value clauses
                if (pos != -1 &&
                    cookie_name.equalsIgnoreCase(cookie.substring(0, pos++))) {
                    return cookie.substring(pos);
                }
            }
        }
        return null;
    }

    /**
     * Overwrite the first header of the specified name with a new header or add
     * as a new header if not found.
     *
     * @param name name of header.
     * @param value new value of header.
     */
    public void replace(String name, String value) {
        Header h = find(name);
        if (h == null)
            add(name, value);
        else
            h.setValue(value);
    }

    /**
     * Delete all of the instances of a specified headername.
     *
     * @param name name of header to delete.
     * @return true if at least one header deleted.
     */
    public boolean delete(String name) {
        boolean deleted = false;

        for (int i = 0; i < this.size(); i++) {
            while (((Header)elementAt(i)).nameEquals(name)) {
                this.removeElementAt(i);
                deleted = true;
                // Stop once the removed entry was the last one in the list
                if (i == this.size())
                    break;
            }
        }
        return deleted;
    }

    /**
     * Makes a cloned copy of this object.
     *
     * @return A cloned Headers object of this object.
     */
    public Headers copy() {
        Headers rep = new Headers();
        rep.add(this);

        return rep;
    }

    /**
     * Makes a cloned copy of any WWW-Authenticate headers found in this object.
     *
     * @return A Headers object of Headers found in this object that start with
     *         the WWW-Authenticate or Authorizaton header string.
     */
    public Headers copyAuthorizations() {
        Headers rep = new Headers();
        Header h;
        Enumeration e = this.elements();
        while (e.hasMoreElements()) {
            h = (Header)e.nextElement();
            if (h.isAuthorization())
                rep.addElement(h);
        }
        return rep;
    }

    /**
     * Read new headers from an InputStream.
     *
     * @param in an InputStream - usually a socket stream.
     */
    public void readFromHttpMessage(InputStream in) throws IOException {
        read(in, true);
    }

    /**
     * Write the headers to as OutputStream.
     *
     * @param out an OutputStream.
     */
    public void writeToHttpMessage(OutputStream out) throws IOException {
        write(out, true);
    }

    /**
     * Read new headers from an InputStream.
     *
     * @param in an InputStream - usually a stream from a local file.
     */
    public void readFromFile(InputStream in) throws IOException {
        read(in, false);
    }

    /**
     * Write the headers to as OutputStream.
     *
     * @param out an OutputStream.
     */
    public void writeToFile(OutputStream out) throws IOException {
        write(out, false);
    }
}
