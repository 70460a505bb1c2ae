/*
 * Window tests of the jobs that run external commands: registry reads through reg, help opened
 * with F1, and opening an access key in the SEFAZ portal through a browser driver. One Principal
 * window, opened from a prepared NF-e folder with the local SEFAZ server running, serves every
 * test, and the checks read the logs where the commands and server requests show up.
 */
package testes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testes.Apoio.*;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import DAO.DAOConsultaNFe;
import interfaceGrafica.Principal;
import interfaceGrafica.TelaDownloadNfe;
import interfaceGrafica.WinRegistry;

/** The jobs that lean on Windows: registry, help, and the SEFAZ portal in the default browser. */
class PortalTest {

	/**
	 * Shared by every test of the class: one working folder and one main window.
	 */
	static Path pasta;
	static JFrame janela;

	/**
	 * Order matters: the folder and server must exist before Principal.main reads the parameter
	 * file, and the dialog thread must run before main so startup dialogs are answered.
	 */
	@BeforeAll
	static void inicia() throws Exception {
		pasta = prepara(false);
		iniciaSefaz(pasta, STUBS.resolve("documentos"));
		// The browser and its driver are only fetched into target when target/chromedriver.exe is
		// missing.
		if (!Files.exists(Paths.get("target/chromedriver.exe"))) {
			new ProcessBuilder(STUBS + "/browser", "target").inheritIO().start().waitFor();
		}
		atendeDialogos();
		Principal.main(new String[] { pasta.resolve("parametros.txt").toString() });
		// Takes the first open window that is a Principal; get throws if main did not open one.
		janela = (JFrame) Arrays.stream(Window.getWindows()).filter(w -> w instanceof Principal).findFirst().get();
	}

	/**
	 * pkill -f matches the whole command line, so every process started with that browser profile
	 * folder is ended.
	 */
	@AfterAll
	static void fechaNavegador() throws Exception {
		// o programa deixa o navegador aberto para o usuário
		new ProcessBuilder("pkill", "-f", "user-data-dir=/tmp/org.chromium.Chromium").start().waitFor();
	}

	/**
	 * readString maps 0x80000001 to HKEY_CURRENT_USER and any other root to HKEY_LOCAL_MACHINE.
	 */
	@Test
	void registroDoWindowsPeloReg() throws Exception {
		String escolha = "Software\\Microsoft\\Windows\\Shell\\Associations\\UrlAssociations\\http\\UserChoice";
		// A REG_SZ value comes back as its text.
		assertEquals("ChromeHTML", WinRegistry.readString(0x80000001, escolha, "ProgId"));
		// Expects null for this value, because readString returns only REG_SZ values and null when
		// none is found.
		assertNull(WinRegistry.readString(0x80000001, escolha, "Hash"));
		// A key that does not exist gives null instead of an exception.
		assertNull(WinRegistry.readString(0x80000002, "SOFTWARE\\Outra Empresa", "Ajuda"));
	}

	@Test
	void f1AbreAAjudaDaAbaAtual() throws Exception {
		// F1 is sent once with each of the first two tabs selected, and each must open its own
		// help page.
		JTabbedPane abas = componentes(janela, JTabbedPane.class, t -> true).get(0);
		// STUBS_LOG names the file where the commands the program runs are expected to appear.
		Path log = Path.of(System.getenv("STUBS_LOG"));
		// Common prefix of both help commands; each tab adds its own page below.
		String ajuda = "HH.exe ms-its:Ajuda\\MTFiscal.chm ::MTFiscal/Arquivo/Importar/XMLs/Download_NF-e/SEFAZ/Consultar_Transferir_NF-e_do_SEFAZ/";
		for (int aba = 0; aba < 2; aba++) {
			// A copy of the loop index, because the lambda needs an effectively final variable.
			int a = aba;
			naEDT(() -> {
				abas.setSelectedIndex(a);
				// The key press goes through the focus manager, as a real key would, so the
				// window's F1 binding handles it.
				KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchEvent(
						new KeyEvent(janela, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_F1, KeyEvent.CHAR_UNDEFINED));
			});
		}
		// Both pages must be logged, so the selected tab decides which page is opened.
		espera(() -> texto(log).contains(ajuda + "Aba_Consulta_Download/Consulta_Download.htm")
				&& texto(log).contains(ajuda + "Aba_Download_Sem_Certificado/Aba_Download_Sem_Certificado.htm"));
	}

	@Test
	void botaoDaLinhaAbreAChaveNoPortal() throws Exception {
		// Stores a summary of ALFA dated three days back, so the offline query lists exactly one
		// row.
		new DAOConsultaNFe(local(pasta), cadastro(pasta, false)).gravaResumoXML(
				PrincipalTest.nota(SefazTest.ALFA, RequisicoesTest.diasAtras(3)), "0");
		// The main grid is the table with nine columns; column 8 holds the row's button.
		JTable tabela = componentes(janela, JTable.class, t -> t.getColumnCount() == 9).get(0);
		naEDT(() -> botao(janela, "Consulta").doClick());
		espera(() -> tabela.getRowCount() == 1);

		naEDT(() -> {
			// editCellAt makes the button the cell editor; clicking that editor runs the row's
			// action, as a mouse click would.
			tabela.editCellAt(0, 8);
			((JButton) tabela.getEditorComponent()).doClick();
		});

		abriuNoPortal(SefazTest.ALFA);
	}

	/** the portal got the key typed, taskkill ended the driver, and the browser stays open */
	static void abriuNoPortal(String chave) throws Exception {
		// The server logs the key typed into its portal page, which shows the driver reached the
		// page and filled in the key.
		espera(() -> texto(pasta.resolve("sefaz.log")).contains("portal: key typed " + chave));
		// No child process whose command ends in chromedriver.exe may remain, so the driver was
		// ended after use.
		espera(() -> ProcessHandle.current().children().noneMatch(p -> p.info().command().orElse("").endsWith("chromedriver.exe")));
		// The browser itself must still be running.
		assertTrue(ProcessHandle.allProcesses().anyMatch(p -> p.info().commandLine().orElse("").contains("org.chromium.Chromium")));
	}

	@Test
	void abaSemCertificadoAceitaSoChaveValidaENova() throws Exception {
		// The second tab, for downloads without a certificate: its first text field takes the key
		// and its table lists the accepted keys.
		TelaDownloadNfe aba = componentes(janela, TelaDownloadNfe.class, t -> true).get(0);
		JTextField chave = componentes(aba, JTextField.class, t -> true).get(0);
		JTable tabela = componentes(aba, JTable.class, t -> true).get(0);
		String beta = SefazTest.BETA;

		// Three tries: BETA with its last digit changed from 3 to 9, so its check digit fails,
		// then BETA, then BETA again as a duplicate.
		for (String digitada : new String[] { beta.substring(0, 43) + "9", beta, beta }) {
			naEDT(() -> {
				chave.setText(digitada);
				botao(aba, "Incluir").doClick();
			});
		}
		// Each rejected try opens its own message; only the valid new key adds a row.
		esperaMensagem("dígito verificador não confere");
		esperaMensagem("já informada");
		assertEquals(1, tabela.getRowCount());

		// The button opens the accepted key in the portal.
		naEDT(() -> botao(aba, "Consultar no portal").doClick());
		abriuNoPortal(beta);
	}

}
