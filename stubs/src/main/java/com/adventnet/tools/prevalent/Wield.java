// Stand-in for outside code: the licence library. It always refuses: no module, no edition, no
// properties are ever licensed, so the project's own fallbacks run and no licence check can pass.
package com.adventnet.tools.prevalent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

public class Wield {

    private static final Wield INSTANCE = new Wield();

    public static Wield getInstance() {
        return INSTANCE;
    }

    /** The installed product: key product.name of server.dir/conf/host.properties, or null. */
    public String getProductName() {
        Properties host = new Properties();
        File file = new File(System.getProperty("server.dir", "."), "conf" + File.separator + "host.properties");
        try (InputStream in = new FileInputStream(file)) {
            host.load(in);
        } catch (IOException e) {
            return null;
        }
        return host.getProperty("product.name");
    }

    /** Checks nothing and grants nothing: every other call still refuses. */
    public void validateInvoke(String productName, String serverHome, boolean flag, String libDir, boolean flag2) {
    }

    /** No licensed edition. */
    public String getLicenseTypeString() {
        return null;
    }

    /** No licensed product category. */
    public String getProductCategoryString() {
        return null;
    }

    /** No licensed user type. */
    public String getUserType() {
        return null;
    }

    /** No module is licensed, so no module has properties. */
    public Properties getModuleProperties(String module) {
        return null;
    }

    public boolean isModulePresent(String module) {
        return false;
    }

    public ArrayList getAllModules() {
        return new ArrayList();
    }

    public String getAllModulesAsJson(boolean flag) {
        return "{}";
    }
}
