// Stand-in for outside code (persistence framework), written from the project's callers only.
package com.adventnet.persistence;

import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.db.persistence.SequenceGeneratorBean;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import com.adventnet.persistence.cache.CacheRepositoryImpl;
import com.adventnet.persistence.interceptor.PersistenceInterceptor;
import com.adventnet.persistence.xml.ConfUrlInfo;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Boots the host from server.dir (see boot) and answers the questions the project asks about
 * the booted configuration.
 */
public class PersistenceInitializer {

	private static Properties hostProperties = new Properties();
	private static String roleAssociatorClassName;

	private PersistenceInitializer() {
	}

	/** Only one database exists here. */
	public static boolean isMDS() {
		return false;
	}

	/** The MODULE_ID of the Module row of the named module, or null. */
	public static Long getModuleId(String moduleName) throws DataAccessException {
		DataObject modules = DataAccess.get("Module", new Criteria(Column.getColumn("Module", "MODULENAME"), moduleName, 0));
		Row row = modules.getFirstRow("Module");
		return row == null ? null : (Long) row.get("MODULE_ID");
	}

	/** The value of config.&lt;name&gt; in conf/host.properties, or null. */
	public static String getConfigurationValue(String name) {
		return hostProperties.getProperty("config." + name);
	}

	/** Internal: the role associator class named in conf/host.properties (role.associator). */
	public static String getRoleAssociatorClassName() {
		return roleAssociatorClassName;
	}

	/**
	 * Internal: boots the host from the server home serverDir. Sets server.dir, reads
	 * conf/host.properties, creates each module's tables from conf/&lt;Module&gt;/data-dictionary.xml
	 * (module Persistence first), records the Module rows, loads each module's data files
	 * (module.&lt;Module&gt;.data) and records them (ConfFile, ConfFileToModule, UVHValues), then sets
	 * the BIGINT sequence generator, the interceptor chain and the cache repository. Each boot starts
	 * from an empty database.
	 */
	public static synchronized void boot(String serverDir) throws Exception {
		File home = new File(serverDir).getCanonicalFile();
		System.setProperty("server.dir", home.getPath());
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(new File(home, "conf" + File.separator + "host.properties"))) {
			props.load(in);
		}
		hostProperties = props;
		roleAssociatorClassName = props.getProperty("role.associator");

		// Start from an empty database: forget what an earlier boot created.
		com.adventnet.taskengine.util.PersistenceUtil.setInterceptors(new ArrayList<PersistenceInterceptor>());
		CacheManager.setCacheRepository(null);
		try (Statement st = DataAccess.getConnection().createStatement()) {
			st.execute("DROP ALL OBJECTS");
		}
		for (TableDefinition td : MetaDataUtil.getTableDefinitions()) {
			MetaDataUtil.removeTableDefinition(td.getTableName());
		}
		// The values the boot itself needs come in batches of SequenceGeneratorBean; the configured
		// generator continues after them.
		DataAccess.setSequenceGeneratorClass(BootSequenceGenerator.class.getName());

		List<String> modules = new ArrayList<String>();
		modules.add("Persistence");
		for (String module : props.getProperty("modules", "").split(",")) {
			if (module.trim().length() > 0 && !modules.contains(module.trim())) {
				modules.add(module.trim());
			}
		}

		int order = 0;
		for (String module : modules) {
			File dictionary = new File(home, "conf" + File.separator + module + File.separator + "data-dictionary.xml");
			if (dictionary.exists()) {
				DataDictionary dd = PersistenceUtil.getDataDictionary(dictionary.toURI().toURL());
				for (Object table : dd.getTableDefinitions()) {
					DataAccess.createTable(module, (TableDefinition) table);
				}
			}
			Row moduleRow = new Row("Module");
			moduleRow.set("MODULENAME", module);
			moduleRow.set("MODULEORDER", ++order);
			DataObject moduleDO = DataAccess.constructDataObject();
			moduleDO.addRow(moduleRow);
			moduleRow = DataAccess.add(moduleDO).getFirstRow("Module");

			String dataFiles = props.getProperty("module." + module + ".data", "");
			for (String dataFile : dataFiles.split(",")) {
				if (dataFile.trim().length() > 0) {
					loadDataFile(new File(home, dataFile.trim()), moduleRow.get("MODULE_ID"));
				}
			}
		}

		String generator = props.getProperty("sequence.generator.BIGINT");
		if (generator != null) {
			DataAccess.setSequenceGeneratorClass(generator.trim());
		}

		List<PersistenceInterceptor> interceptors = new ArrayList<PersistenceInterceptor>();
		for (String name : props.getProperty("interceptors", "").split(",")) {
			if (name.trim().length() > 0) {
				interceptors.add((PersistenceInterceptor) Class.forName(name.trim()).getDeclaredConstructor().newInstance());
			}
		}
		com.adventnet.taskengine.util.PersistenceUtil.setInterceptors(interceptors);

		String repositoryClass = props.getProperty("cache.repository");
		CacheRepository repository = null;
		if (repositoryClass != null) {
			repository = (CacheRepository) Class.forName(repositoryClass.trim()).getDeclaredConstructor().newInstance();
			if (repository instanceof CacheRepositoryImpl) {
				((CacheRepositoryImpl) repository).initialize(CACHE_SIZE, false);
			}
		}
		CacheManager.setCacheRepository(repository);
	}

	/** Largest number of entries the cache repository keeps. */
	private static final int CACHE_SIZE = 1000;

	/** Adds the rows of one data file and records the file, its module and its patterns. */
	private static void loadDataFile(File file, Object moduleId) throws Exception {
		URL url = file.toURI().toURL();
		DataObject data = Xml2DoConverter.transform(url, true);
		DataObject all = DataAccess.constructDataObject();
		Row confFile = new Row("ConfFile");
		confFile.set("URL", ConfUrlInfo.getRelativePath(file.getCanonicalPath()));
		all.addRow(confFile);
		Row toModule = new Row("ConfFileToModule");
		toModule.set("FILEID", confFile.get("FILEID"));
		toModule.set("MODULE_ID", moduleId);
		all.addRow(toModule);
		List<Row> patterns = new ArrayList<Row>();
		for (ActionInfo action : data.getOperations()) {
			Row row = action.getValue();
			if ("UVHValues".equals(row.getOriginalTableName())) {
				row.set("FILEID", confFile.get("FILEID"));
				patterns.add(row);
			} else {
				all.addRow(row);
			}
		}
		for (Row row : patterns) {
			all.addRow(row);
		}
		DataAccess.add(all);
	}

	/**
	 * Internal: the generator used while the boot loads the data files, before the configured
	 * BIGINT generator is set. Takes its values in batches from SequenceGeneratorBean.
	 */
	public static class BootSequenceGenerator implements SequenceGenerator {

		private final SequenceGeneratorBean bean = new SequenceGeneratorBean();
		private String name;
		private long next = 1;
		private long end = 0;

		public void init(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public int getBatchSize() {
			return 300;
		}

		public Object getMaxValue() {
			return Long.MAX_VALUE;
		}

		public synchronized Object nextValue() {
			if (next > end) {
				try {
					Long[] batch = bean.getNextBatch(this);
					next = batch[0];
					end = batch[1];
				} catch (DataAccessException e) {
					throw new IllegalStateException(e.getMessage(), e);
				}
			}
			return next++;
		}

		/** Nothing sets values while the boot loads the data files. */
		public Object setValue(Object value) {
			throw new UnsupportedOperationException("setValue is not used during the boot");
		}

		public void cleanup() {
		}
	}
}
