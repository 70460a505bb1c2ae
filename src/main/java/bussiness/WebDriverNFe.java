/*
 * Opens the public NFe or CTe full-query web page in the user's default Windows browser through
 * Selenium and types an access key into its key field. The constructor stores the key in a static
 * field that the static consultaNfeWeb reads, so a constructor call must come first, and the
 * latest one wins. The default browser's ProgId, read from the registry, picks the driver. getPath
 * locates the driver executable beside the application's code source, and the driver is
 * force-ended after the key is typed.
 */
package bussiness;

import interfaceGrafica.WinRegistry;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;

import javax.swing.JOptionPane;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.ie.InternetExplorerDriver;

public class WebDriverNFe {

	/**
	 * Shared across all instances and null until an instance has been created.
	 */
	private static String key;

	public WebDriverNFe(String key) {
		WebDriverNFe.key = key;

	}

	public static void consultaNfeWeb(boolean isCTe) {
		// Sets up log4j's basic console configuration only when the root logger has no appenders
		// yet, so repeated calls add no duplicate appenders.
		if (!Logger.getRootLogger().getAllAppenders().hasMoreElements())
			BasicConfigurator.configure();

		// Retorna o navegador padrão Windows
		String sKey = "Software\\Microsoft\\Windows\\Shell\\Associations\\UrlAssociations\\http\\UserChoice";
		String sValueName = "ProgId";

		String sPath = "";
		try {
			// -2147483647 = HKEY_CURRENT_USER
			sPath = WinRegistry.readString(-2147483647, sKey, sValueName);
		} catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e1) {
			JOptionPane.showMessageDialog(null, e1.getMessage(), "Falha ao buscar Navegador padrão",
					JOptionPane.ERROR_MESSAGE);
			e1.printStackTrace();
		}

		WebDriver driver = null;
		try {
			// The ProgId selects the driver. If the registry read failed, sPath stays empty and
			// the Internet Explorer branch is taken.
			if (sPath.equals("ChromeHTML")) {
				// Define o caminho do chromedriver
				System.setProperty("webdriver.chrome.driver", getPath("chromedriver.exe"));
				driver = new ChromeDriver();
			} else if (sPath.contains("Firefox")) {
				// Define o caminho do geckodoriver
				System.setProperty("webdriver.gecko.driver", getPath("geckodriver.exe"));
				driver = new FirefoxDriver();
			} else if (sPath.contains("AppXq")) {
				// Define o caminho do MicrosoftWebDriver
				System.setProperty("webdriver.edge.driver", getPath("MicrosoftWebDriver.exe"));
				driver = new EdgeDriver();
			} else {
				// Define o caminho do IEDriverServer
				System.setProperty("webdriver.ie.driver", getPath("IEDriverServer.exe"));
				driver = new InternetExplorerDriver();
			}
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), "Inconsistência", JOptionPane.ERROR_MESSAGE);
			return;
		}

		if (isCTe) {
			driver.get(
					"http://www.cte.fazenda.gov.br/portal/consultaRecaptcha.aspx?tipoConsulta=completa&tipoConteudo=mCK/KoCqru0=");
		} else {
			driver.get(
					"https://www.nfe.fazenda.gov.br/PORTAL/consultaRecaptcha.aspx?tipoConsulta=completa&tipoConteudo=XbSeqxE8pl8=");
		}

		WebElement chave = driver.findElement(By.name("ctl00$ContentPlaceHolder1$txtChaveAcessoCompleta"));
		chave.sendKeys(key);

		// Ends the driver executable matching the branch chosen above, by its image name, via
		// taskkill.
		try {
			if (sPath.equals("ChromeHTML")) {
				Runtime.getRuntime().exec("taskkill /F /IM chromedriver.exe");
			} else if (sPath.contains("Firefox")) {
				Runtime.getRuntime().exec("taskkill /F /IM geckodriver.exe");
			} else if (sPath.contains("AppXq")) {
				Runtime.getRuntime().exec("taskkill /F /IM MicrosoftWebDriver.exe");
			} else {
				Runtime.getRuntime().exec("taskkill /F /IM IEDriverServer.exe");
			}
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), "Falha ao fechar driver", JOptionPane.ERROR_MESSAGE);
		}

	}

	/**
	 * Resolves a file next to the jar or class folder this class was loaded from. URL-decoding
	 * turns escapes such as %20 in the code-source path back into characters. Returns null on any
	 * failure.
	 */
	private static String getPath(String driver) {
		try {
			File f = new File(WebDriverNFe.class.getProtectionDomain().getCodeSource().getLocation().getPath());

			return URLDecoder.decode((f.getParent() + File.separatorChar + driver), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
