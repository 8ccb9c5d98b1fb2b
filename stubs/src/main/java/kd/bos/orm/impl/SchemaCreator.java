// Stand-in for the host platform: creates every entity's tables from the metadata files, then runs schema/*.sql.
package kd.bos.orm.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SchemaCreator {
    private static final Log LOG = LogFactory.getLog(SchemaCreator.class);

    /** Creates the tables of every metadata/*.json on the classpath, then runs every schema/*.sql. */
    public static void createAll() {
        int n = 0;
        for (String file : list("metadata", ".json")) {
            String number = file.substring(0, file.length() - ".json".length());
            createTables(EntityMetadataCache.getDataEntityType(number));
            n++;
        }
        for (String file : list("schema", ".sql")) {
            runScript("schema/" + file);
        }
        LOG.info("schema created: " + n + " entities");
    }

    /** File names (sorted) of a classpath folder, from directories and jars. */
    public static List<String> list(String folder, String suffix) {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> urls = SchemaCreator.class.getClassLoader().getResources(folder);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8)).listFiles();
                    if (files != null) {
                        for (File f : files) {
                            if (f.getName().endsWith(suffix)) {
                                names.add(f.getName());
                            }
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                        Enumeration<JarEntry> es = jar.entries();
                        while (es.hasMoreElements()) {
                            String name = es.nextElement().getName();
                            if (name.startsWith(folder + "/") && name.endsWith(suffix) && name.indexOf('/', folder.length() + 1) < 0) {
                                names.add(name.substring(folder.length() + 1));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>(names);
    }

    static String sqlType(IDataEntityProperty p) {
        if (p instanceof DynamicComplexProperty) {
            String refNumber = ((DynamicComplexProperty) p).getRefEntity();
            if (!EntityMetadataCache.exists(refNumber)) {
                return "BIGINT DEFAULT 0";
            }
            EntityType ref = EntityMetadataCache.getDataEntityType(refNumber);
            return pkType(ref).startsWith("VARCHAR") ? "VARCHAR(64)" : "BIGINT DEFAULT 0";
        }
        String t = p instanceof DynamicSimpleProperty ? ((DynamicSimpleProperty) p).getFieldType() : null;
        switch (t == null ? "string" : t) {
            case "long":
                return "BIGINT DEFAULT 0";
            case "int":
                return "INT DEFAULT 0";
            case "decimal":
                return "DECIMAL(23,10) DEFAULT 0";
            case "text":
                return "CLOB";
            case "boolean":
                return "CHAR(1) DEFAULT '0'";
            case "date":
                return "TIMESTAMP";
            default:
                return "VARCHAR";
        }
    }

    private static String pkType(EntityType t) {
        ISimpleProperty pk = t.getPrimaryKey();
        return pk instanceof DynamicSimpleProperty && "string".equals(((DynamicSimpleProperty) pk).getFieldType())
                ? "VARCHAR(64)" : "BIGINT";
    }

    /** CREATE TABLE IF NOT EXISTS for the entity, its multi-language table and its entries. */
    public static void createTables(EntityType t) {
        createTables(t, null);
    }

    private static void createTables(EntityType t, EntityType parent) {
        ISimpleProperty pk = t.getPrimaryKey();
        String pkCol = SqlBuilder.pk(t);
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(t.getAlias()).append(" (")
                .append(pkCol).append(' ').append(pkType(t)).append(" NOT NULL PRIMARY KEY");
        if (parent != null) {
            sb.append(", fid ").append(pkType(parent)).append(" DEFAULT 0, fseq INT DEFAULT 0");
        }
        List<String> localeCols = new ArrayList<>();
        List<String> cols = new ArrayList<>();
        for (IDataEntityProperty p : t.getProperties()) {
            if (p == pk || p.getAlias() == null || p instanceof DynamicCollectionProperty) {
                continue;
            }
            if (p instanceof ISimpleProperty && ((ISimpleProperty) p).isLocalizable()) {
                localeCols.add(p.getAlias() + " VARCHAR");
                continue;
            }
            if (parent != null && (p.getAlias().equalsIgnoreCase("fid") || p.getAlias().equalsIgnoreCase("fseq"))) {
                continue;
            }
            sb.append(", ").append(p.getAlias()).append(' ').append(sqlType(p));
            cols.add(p.getAlias() + " " + sqlType(p));
        }
        sb.append(')');
        DB.execute(null, sb.toString());
        addMissing(t.getAlias(), cols);
        if (!localeCols.isEmpty()) {
            DB.execute(null, "CREATE TABLE IF NOT EXISTS " + t.getLocaleTable() + " (fpkid VARCHAR(64) NOT NULL PRIMARY KEY, fid "
                    + pkType(t) + ", flocaleid VARCHAR(16), " + String.join(", ", localeCols) + ")");
            addMissing(t.getLocaleTable(), localeCols);
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() instanceof EntityType) {
                createTables((EntityType) ((DynamicCollectionProperty) p).getItemType(), t);
            }
        }
    }

    /** Adds the columns a table shared by several entities does not have yet. */
    private static void addMissing(String table, List<String> columnDefs) {
        for (String def : columnDefs) {
            DB.execute(null, "ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + def);
        }
    }

    /** Runs a classpath SQL script; statements end with ';' at the end of a line. */
    public static void runScript(String resource) {
        String text;
        try (InputStream in = SchemaCreator.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalArgumentException("no resource " + resource);
            }
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder stmt = new StringBuilder();
        for (String line : text.split("\r?\n")) {
            String l = line.trim();
            if (l.startsWith("--") || l.isEmpty()) {
                continue;
            }
            stmt.append(line).append('\n');
            if (l.endsWith(";")) {
                String sql = stmt.toString().trim();
                DB.execute(null, sql.substring(0, sql.length() - 1));
                stmt.setLength(0);
            }
        }
        if (stmt.toString().trim().length() > 0) {
            DB.execute(null, stmt.toString().trim());
        }
    }
}
