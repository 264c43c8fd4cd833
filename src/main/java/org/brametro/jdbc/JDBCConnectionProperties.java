package org.brametro.jdbc;

import java.util.Properties;

/**
 * What a connection needs, under the keys "label", "url", "user" and "password".
 */
public class JDBCConnectionProperties extends Properties {

    private static final long serialVersionUID = 1L;
}
