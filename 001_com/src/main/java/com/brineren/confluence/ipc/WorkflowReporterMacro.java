/*
 * Runs a report macro supplied by a separately installed reporting plugin, feeding it pages chosen
 * by the workflow report manager. execute loads the plugin's reporter base class, assistant and
 * license checker types by name through this class's loader, and fetches the assistant and checker
 * from OSGi. It then builds a cglib subclass of the reporter base class whose createQuery calls
 * are redirected to WorkflowReporterMacroDelegate. Every failure path returns localized text from
 * the i18n bean as the macro output rather than throwing. The legacy RenderContext execute wraps
 * its context and takes the same path.
 */
package com.brineren.confluence.ipc;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.compatibility.utils.OsgiUtils;
import com.brineren.confluence.workflowreports.WorkflowReportManager;
import com.brineren.workflow.ContentReportingService;
import com.servicerocket.confluence.randombits.support.confluence.MacroInfo;

import java.util.Map;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowReporterMacro extends BaseMacro implements Macro {
    private static final Logger log = LoggerFactory.getLogger(WorkflowReporterMacro.class);

    /**
     * Fully qualified names resolved with loadClass in execute, so these types are only referenced
     * reflectively here; DEFAULT_LICENSE_CHECKER_CLASS is tried only when the interface lookup
     * yields no service.
     */
    public static final String ABSTRACT_REPORTER_MACRO_CLASS = "net.customware.reporting.confluence.macro.AbstractReporterMacro";
    public static final String REPORTING_MACRO_ASSISTANT_CLASS = "net.customware.reporting.confluence.ReportingMacroAssistant";
    public static final String LICENSE_CHECKER_CLASS = "net.customware.reporting.confluence.license.LicenseChecker";
    public static final String DEFAULT_LICENSE_CHECKER_CLASS = "net.customware.reporting.confluence.license.DefaultLicenseChecker";

    protected final ContentReportingService contentReportingService;
    private final WorkflowReportManager workflowReportManager;

    private final ComalaI18nBean comalaI18nBean;

    public WorkflowReporterMacro(ContentReportingService contentReportingService, WorkflowReportManager workflowReportManager, ComalaI18nBean comalaI18nBean) {
        this.contentReportingService = contentReportingService;
        this.workflowReportManager = workflowReportManager;
        this.comalaI18nBean = comalaI18nBean;
    }

    public String execute(Map<String, String> params, String body, ConversionContext conversionContext) {

        ClassLoader cl;
        Class<?> abstractReporterMacroClass;
        Class<?> reportingMacroAssistantClass;
        Class<?> licenseCheckerClass;

        // load reporting plugin dynamic object classes
        try {
            // If any of these three classes cannot be loaded, the macro renders the
            // plugin-not-found message and does nothing else.
            cl = this.getClass().getClassLoader();
            abstractReporterMacroClass = cl.loadClass(ABSTRACT_REPORTER_MACRO_CLASS);
            reportingMacroAssistantClass = cl.loadClass(REPORTING_MACRO_ASSISTANT_CLASS);
            licenseCheckerClass = cl.loadClass(LICENSE_CHECKER_CLASS);
        } catch (ClassNotFoundException cnf) {
            return this.comalaI18nBean.getText("com.brineren.macro.reporting.error.reporting-plugin-not-found");
        }

        // retrieve dynamic object instances from OSGI services
        Object reportingMacroAssistant = OsgiUtils.getService(reportingMacroAssistantClass);
        Object licenseChecker = null;
        // Exceptions from the interface lookup are discarded so that a null checker falls through
        // to the implementation-class lookup below.
        try {
            licenseChecker = OsgiUtils.getService(licenseCheckerClass);
        } catch (Exception ex) {
        }
        try {
            if (licenseChecker == null) {
                Class defaultLicenseCheckerClass = cl.loadClass(DEFAULT_LICENSE_CHECKER_CLASS);
                licenseChecker = OsgiUtils.getService(defaultLicenseCheckerClass);
                if (licenseChecker != null) {
                    log.debug("Reporting plugin LicenseChecker service not found by interface; using DefaultLicenseChecker implementation service instead");
                }
            }
        } catch (ClassNotFoundException cnf) {
            log.debug("DefaultLicenseChecker class not found; cannot fallback to implementation service");
        }

        // Both services are required; a missing assistant, or a checker that neither lookup
        // produced, renders the null-services message.
        if (reportingMacroAssistant == null || licenseChecker == null) {
            return this.comalaI18nBean.getText("com.brineren.macro.reporting.error.nullServices");
        }

        // The generated subclass uses this class's loader and extends the reporter base class, so
        // it inherits that class's execute logic.
        Enhancer enhancer = new Enhancer();
        enhancer.setClassLoader(cl);
        enhancer.setSuperclass(abstractReporterMacroClass);
        MethodInterceptor methodInterceptor = (obj, method, args, proxy) -> {
            // Methods declared on Object and every method not named createQuery run the superclass
            // implementation unchanged; only createQuery is replaced.
            if (method.getDeclaringClass() == Object.class || !"createQuery".equals(method.getName())) {
                return proxy.invokeSuper(obj, args);
            }

            // Rebuild the MacroInfo as the class the delegate expects.
            MacroInfo macroInfo = (MacroInfo) args[0];
            // The incoming argument is cast to the servicerocket MacroInfo and rebuilt as the
            // randombits MacroInfo from its params and body, taking the page context from the
            // conversionContext captured by this execute call.
            org.randombits.confluence.support.MacroInfo macroInfo1 = new org.randombits.confluence.support.MacroInfo(macroInfo.getMacroParamsMap(), macroInfo.getMacroBody(), conversionContext.getPageContext());
            // A fresh delegate is made for each createQuery call, sharing this macro's
            // workflowReportManager.
            return new WorkflowReporterMacroDelegate(workflowReportManager).createQuery(macroInfo1);
        };
        try {
            enhancer.setCallback(methodInterceptor);

            // getConstructor sees only public constructors; when the base class has a public
            // (assistant, checker) constructor the proxy is built with the two services, otherwise
            // with the no-argument constructor and the services go unused.
            boolean hasTwoArgCtor = true;
            try {
                abstractReporterMacroClass.getConstructor(reportingMacroAssistantClass, licenseCheckerClass);
            } catch (NoSuchMethodException ignore) {
                hasTwoArgCtor = false;
            }

            Macro macro = hasTwoArgCtor
                    ? (Macro) enhancer.create(new Class<?>[]{reportingMacroAssistantClass, licenseCheckerClass}, new Object[]{reportingMacroAssistant, licenseChecker})
                    : (Macro) enhancer.create();

            // The proxy's direct superclass is the reporter base class, whose declared valueType
            // field is set to AbstractPage.class; if that class declares no such field,
            // NoSuchFieldException reaches the catch below and the general error is shown.
            Class<?> superclass = macro.getClass().getSuperclass();
            java.lang.reflect.Field valueTypeField = superclass.getDeclaredField("valueType");
            valueTypeField.setAccessible(true);
            valueTypeField.set(macro, AbstractPage.class);

            return macro.execute(params, body, conversionContext);

        } catch (Exception ex) {
            String i18nError = comalaI18nBean.getText("com.brineren.macro.reporting.error.general-error");
            log.error(i18nError, ex);
            return i18nError;
        }
    }

    /**
     * Together with getOutputType and hasBody, declares that the macro takes a rich-text body and
     * produces block output.
     */
    @Override
    public BodyType getBodyType() {
        return BodyType.RICH_TEXT;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

    @Override
    public boolean hasBody() {
        return true;
    }

    /**
     * NO_RENDER hands the body to the legacy execute as stored, without renderer processing.
     */
    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }

    /**
     * Legacy renderer entry point: wraps the RenderContext in a DefaultConversionContext, so the
     * page context later used by createQuery comes from it.
     */
    @Override
    public String execute(Map map, String body, RenderContext rc) throws MacroException {
        return execute(map, body, new DefaultConversionContext(rc));
    }
}
