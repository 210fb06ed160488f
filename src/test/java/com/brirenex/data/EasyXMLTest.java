package com.brirenex.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.brirenex.commons.datarator.JdbcDataSet;
import com.brirenex.commons.datarator.jdbc.JdbcDataSetFactory;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.xml.EasyXML;

/** A JDBC data set definition to XML and back with its EasyXML annotations. */
class EasyXMLTest {

    private static final String PKG = "com.brirenex.commons.datarator";

    /** A definition on the host's database, read back from its XML, still runs. */
    @Test
    void dataSetRoundTrip() throws Exception {
        JdbcDataSetFactory db = DataContext.CTX.getBean("jdbcDataSetFactory", JdbcDataSetFactory.class);
        EasyXML xml = new EasyXML(PKG);
        JdbcDataSet ds = new JdbcDataSet(db.getDriver(), db.getUrl(), db.getUser(), db.getPassword(), "select 1 as one");
        ds.addColumnInfo("ONE", "java.lang.Integer");
        String text = xml.toString(ds);
        assertTrue(text.contains("<sql>select 1 as one</sql>"));
        JdbcDataSet back = (JdbcDataSet) xml.toObject(text);
        assertEquals(ds, back);
        assertTrue(xml.compare(ds, back));
        DataSetIterator it = back.getIterator();
        assertTrue(it.next());
        assertEquals(1, it.getObject("ONE"));
        it.close();
    }

    /** The package given to EasyXML names the classes of unqualified elements. */
    @Test
    void packageResolvesElementNames() throws Exception {
        EasyXML xml = new EasyXML(PKG);
        JdbcDataSet ds = (JdbcDataSet) xml.toObject("<jdbcDataSet><sql>select 2</sql></jdbcDataSet>");
        assertEquals("select 2", ds.getSql());
        assertFalse(xml.toString(ds).contains("class="));
    }

    /** Beans that differ only in a later property compare unequal. */
    @Test
    void compareLooksAtEveryProperty() throws Exception {
        EasyXML xml = new EasyXML(PKG);
        JdbcDataSet a = new JdbcDataSet("org.h2.Driver", "jdbc:h2:mem:x", "sa", "pw", "select 1");
        JdbcDataSet b = new JdbcDataSet("org.h2.Driver", "jdbc:h2:mem:x", "other", "pw", "select 1");
        assertFalse(xml.compare(a, b));
    }

    /** A bean whose property is unset on the other side compares unequal. */
    @Test
    void compareWithUnsetProperty() throws Exception {
        EasyXML xml = new EasyXML(PKG);
        JdbcDataSet a = new JdbcDataSet("org.h2.Driver", "jdbc:h2:mem:x", "sa", "pw", "select 1");
        JdbcDataSet b = new JdbcDataSet("org.h2.Driver", "jdbc:h2:mem:x", "sa", null, "select 1");
        assertFalse(xml.compare(a, b));
    }
}
