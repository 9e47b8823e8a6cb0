/*
 * Wires the transaction server with Spring and runs it. main builds the context, feeds each
 * command-line path to the 18.2 history importer in turn and then blocks, so the process stays up
 * for the cron task that calls archive(). Spring makes one IndexManager and gives it to the job
 * provider, the history importer and the archive manager, so all three work on one index.
 */
package com.pb.spectrum.platform.server.transaction.core;

import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.persistence.index.InMemoryIndexManager;
import com.pb.spectrum.api.persistence.index.IndexManager;
import com.pb.spectrum.platform.server.common.collections.distributed.LocalDistributedLock;
import com.pb.spectrum.platform.server.common.security.acl.SpectrumPermission;
import com.pb.spectrum.platform.server.config.api.acl.AclConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.archive.ArchiveConfiguration;
import com.pb.spectrum.platform.server.config.api.archive.ArchiveConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowConfigurationException;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowConfigurationProvider;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;
import com.pb.spectrum.platform.server.transaction.core.archive.ArchiveTransactionManager;
import com.pb.spectrum.platform.server.transaction.core.archive.impl.ArchiveTransactionManagerImpl;
import com.pb.spectrum.platform.server.transaction.core.history.importer.v18_2.ExecutionHistoryImporter;
import com.pb.spectrum.platform.server.transaction.core.history.importer.v18_2.HistoryImporterStrategy18_2;
import com.pb.spectrum.platform.server.transaction.core.history.importer.v18_2.JobSnapshotImporter;
import com.pb.spectrum.platform.server.transaction.core.history.importer.v18_2.ProcessFlowSnapshotImporter;
import com.pb.spectrum.platform.server.transaction.core.history.importer.v18_2.ReportImporter;
import com.pb.spectrum.platform.server.transaction.core.history.importer.v18_2.ResourceBundleImporter;
import com.pb.spectrum.platform.server.transaction.core.history.importer.v18_2.TransactionImporter;
import com.pb.spectrum.platform.server.transaction.core.job.impl.JobTransactionProviderImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableMBeanExport;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.w3c.dom.Document;

/**
 * The start: creates and joins every part, exports ArchiveTransactionManagerImpl as its MBean,
 * schedules archive() and imports each 18.2 history archive named on the command line. The
 * settings are read from transaction-server.properties; a -Dkey=value overrides any of them.
 */
@Configuration
@EnableMBeanExport
@EnableScheduling
@PropertySource("classpath:transaction-server.properties")
public class TransactionServer {
	private static final Logger logger = LoggerFactory.getLogger(TransactionServer.class);

	/**
	 * An exception from any import leaves main before the start message is logged and before the
	 * join.
	 */
	public static void main(String[] args) throws Exception {
		// Building the context creates every bean and registers the cron task, so a scheduled
		// archive can run while the imports below are still going.
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(TransactionServer.class);
		context.registerShutdownHook();
		// Looked up by type, so the context must hold exactly one such bean.
		HistoryImporterStrategy18_2 historyImporter = context.getBean(HistoryImporterStrategy18_2.class);
		for (String archive : args) {
			historyImporter.importHistory(new File(archive));
		}
		logger.info("Transaction server started");
		// The service runs until it is stopped.
		Thread.currentThread().join();
	}

	/**
	 * Called once by Spring, which hands this same instance to every bean method below that takes
	 * an IndexManager.
	 */
	@Bean
	public IndexManager indexManager() {
		return new InMemoryIndexManager();
	}

	/**
	 * The settings are read at each call, so a changed setting counts from the next purge.
	 */
	@Bean
	public ArchiveConfigurationProvider archiveConfigurationProvider(Environment settings) {
		// Properties are read each time the lambda runs. A missing key makes getRequiredProperty
		// throw IllegalStateException, and an unconvertible value also fails, so a bad setting
		// shows at the first call, not at startup. archive.purgeOperation must spell ALL or
		// HISTORY_ONLY exactly.
		return () -> new ArchiveConfiguration(
			settings.getRequiredProperty("archive.purgeEnabled", Boolean.class),
			settings.getRequiredProperty("archive.archiveEnabled", Boolean.class),
			settings.getRequiredProperty("archive.retainDays", Integer.class),
			settings.getRequiredProperty("archive.directory"),
			settings.getRequiredProperty("archive.maxHistoryRecordCount", Integer.class),
			settings.getRequiredProperty("archive.purgeOperation", ArchiveConfiguration.DeleteOperation.class));
	}

	/**
	 * The setting acl.TYPE.NAME grants the comma-separated permissions it names on that entity and
	 * no others; a (type, name) pair with no setting is fully permitted.
	 */
	@Bean
	public AclConfigurationProvider aclConfigurationProvider(Environment settings) {
		// A check fails when its mask asks for a bit the granted mask lacks. Example: with
		// acl.T.N=READ the granted mask is 1. A check on N of type T with mask 3 gives 3 & ~1 = 2,
		// so N is left out, while mask 1 gives 0 and N is kept.
		return checks -> {
			// Failing names are gathered first, so one failing check removes its name even when
			// another check on the same name passes.
			Set<String> denied = checks.stream()
				.filter(check -> (check.mask() & ~grantedMask(settings.getProperty("acl." + check.type() + "." + check.name()))) != 0)
				.map(AclConfigurationProvider.Check::name).collect(Collectors.toSet());
			return checks.stream().map(AclConfigurationProvider.Check::name).filter(name -> !denied.contains(name))
				.collect(Collectors.toSet());
		};
	}

	/**
	 * No setting yields ~0, every bit set, so any mask passes. Otherwise the named permissions are
	 * ORed: "READ, EXECUTE" gives 1 | 2 = 3, and an empty value gives 0, which fails every nonzero
	 * mask.
	 */
	private static int grantedMask(String grants) {
		if (grants == null) {
			return ~0;
		}
		int mask = 0;
		// split drops trailing empty pieces and the blank test skips inner ones, so
		// "READ,,EXECUTE," still gives 3.
		for (String grant : grants.split(",")) {
			if (!grant.isBlank()) {
				// trim allows spaces around a name, but valueOf is case-sensitive: "read" or an
				// unknown name throws IllegalArgumentException out of the whole call.
				mask |= SpectrumPermission.valueOf(grant.trim()).getMask();
			}
		}
		return mask;
	}

	@Bean
	public DataflowConfigurationProvider dataflowConfigurationProvider() {
		// Any failure, malformed XML or a null array alike, comes back as a
		// DataflowConfigurationException with the original as its cause.
		return xml -> {
			try {
				return parseXml(xml);
			} catch (Exception e) {
				throw new DataflowConfigurationException(e);
			}
		};
	}

	@Bean
	public ProcessFlowConfigurationProvider processFlowConfigurationProvider() {
		// The same parse as for dataflows; here a failure is wrapped in
		// ProcessFlowConfigurationException instead.
		return xml -> {
			try {
				return parseXml(xml);
			} catch (Exception e) {
				throw new ProcessFlowConfigurationException(e);
			}
		};
	}

	/**
	 * A fresh factory and builder per call, so concurrent parses never share a DocumentBuilder,
	 * which is not thread-safe. The defaults leave the parse neither namespace-aware nor
	 * validating.
	 */
	private static Document parseXml(byte[] xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	@Bean
	public JobTransactionProvider jobTransactionProvider(IndexManager indexManager) {
		JobTransactionProviderImpl jobTransactionProvider = new JobTransactionProviderImpl();
		jobTransactionProvider.setIndexManager(indexManager);
		return jobTransactionProvider;
	}

	/**
	 * The sub-importers are made here with new, not as beans. Only the two snapshot importers get
	 * a dependency: the XML provider for their kind of flow.
	 */
	@Bean
	public HistoryImporterStrategy18_2 historyImporterStrategy(IndexManager indexManager,
															   DataflowConfigurationProvider dataflowConfigurationProvider,
															   ProcessFlowConfigurationProvider processFlowConfigurationProvider) {
		HistoryImporterStrategy18_2 strategy = new HistoryImporterStrategy18_2();
		strategy.setIndexManager(indexManager);
		strategy.setExecutionHistoryImporter(new ExecutionHistoryImporter());
		strategy.setReportImporter(new ReportImporter());
		JobSnapshotImporter jobSnapshotImporter = new JobSnapshotImporter();
		jobSnapshotImporter.setDataflowConfigurationProvider(dataflowConfigurationProvider);
		strategy.setJobSnapshotImporter(jobSnapshotImporter);
		strategy.setResourceBundleImporter(new ResourceBundleImporter());
		ProcessFlowSnapshotImporter processFlowSnapshotImporter = new ProcessFlowSnapshotImporter();
		processFlowSnapshotImporter.setProcessFlowConfigurationProvider(processFlowConfigurationProvider);
		strategy.setProcessFlowSnapshotImporter(processFlowSnapshotImporter);
		strategy.setTransactionImporter(new TransactionImporter());
		return strategy;
	}

	/**
	 * The manager is handed out behind a proxy, so that a call of its @Audit methods through the
	 * bean, as the MBean makes, writes an audit line.
	 */
	@Bean
	public ArchiveTransactionManagerImpl archiveTransactionManager(IndexManager indexManager,
																   ArchiveConfigurationProvider archiveConfigurationProvider,
																   AclConfigurationProvider aclConfigurationProvider,
																   JobTransactionProvider jobTransactionProvider) {
		// Dependencies go into the raw object before the proxy wraps it; the proxy forwards each
		// call to this instance.
		ArchiveTransactionManagerImpl manager = new ArchiveTransactionManagerImpl();
		manager.setIndexManager(indexManager);
		manager.setArchiveConfigurationProvider(archiveConfigurationProvider);
		manager.setAclConfigurationProvider(aclConfigurationProvider);
		manager.setJobTransactionProvider(jobTransactionProvider);
		manager.setPurgeLock(new LocalDistributedLock());
		ProxyFactory proxyFactory = new ProxyFactory(manager);
		// Proxying the class makes the proxy a subclass, so the cast below holds; an
		// interface-based proxy would throw ClassCastException there.
		proxyFactory.setProxyTargetClass(true);
		// The pointcut matches only methods carrying Audit, which AuditLogger needs to find. Calls
		// the manager makes on itself bypass the proxy and write no audit line.
		proxyFactory.addAdvisor(new DefaultPointcutAdvisor(AnnotationMatchingPointcut.forMethodAnnotation(Audit.class), new AuditLogger()));
		return (ArchiveTransactionManagerImpl) proxyFactory.getProxy();
	}

	@Bean
	public SchedulingConfigurer archiveSchedule(ArchiveTransactionManager archiveTransactionManager, Environment settings) {
		// archive.cron is read once, when the task is registered at startup: a missing key stops
		// startup, and a changed value counts only after a restart.
		return registrar -> registrar.addCronTask(() -> {
			// archive() may throw any Exception, which a Runnable cannot pass on, so it is caught
			// and logged.
			try {
				archiveTransactionManager.archive();
			} catch (Exception e) {
				logger.error("Scheduled archive failed", e);
			}
		}, settings.getRequiredProperty("archive.cron"));
	}
}
