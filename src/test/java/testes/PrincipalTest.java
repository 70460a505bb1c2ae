/*
 * Tests of the main window driven as a user would, in a fixed order on one shared window, table
 * and working folder, so each test starts from what the earlier ones left. Startup turns an
 * old-format local database into a backup and exports its rows, then queries run offline and
 * against the local SEFAZ server, rows are marked and downloaded, and a report is printed. Results
 * are read from the table cells, the files the program writes and the dialog texts Apoio collects.
 */
package testes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testes.Apoio.*;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import DAO.DAOConsultaNFe;
import bussiness.JCalendar;
import bussiness.JSearchTextField;
import interfaceGrafica.Principal;
import model.ModelCadastro;
import model.RetornoConsultaDestinatario;

/** The window's jobs, driven as a user drives them, one window for the whole class, in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PrincipalTest {

	/**
	 * ALFA_1235 differs from ALFA in only two digits, so the key search must match the whole key;
	 * ANTIGA is the row of the old database.
	 */
	static final String ALFA = SefazTest.ALFA, BETA = SefazTest.BETA;
	static final String ALFA_1235 = "35261212345678000195550010000012351102030409";
	static final String ANTIGA = "35250312345678000195550010000000101000000108";
	static Path pasta;
	static JFrame janela;
	static JTable tabela;

	/**
	 * The old database is created before Principal.main, so the version update at startup finds it
	 * and the second group of tests can check the result.
	 */
	@BeforeAll
	static void inicia() throws Exception {
		pasta = prepara(false);
		criaBaseAntiga(local(pasta));
		iniciaSefaz(pasta, STUBS.resolve("documentos"));
		atendeDialogos();
		Principal.main(new String[] { pasta.resolve("parametros.txt").toString() });
		janela = (JFrame) Arrays.stream(Window.getWindows()).filter(w -> w instanceof Principal).findFirst().get();
		tabela = componentes(janela, JTable.class, t -> t.getColumnCount() == 9).get(0);
	}

	/** base local de uma versão antiga do programa */
	static void criaBaseAntiga(String local) throws Exception {
		// The file name is joined with a backslash, as the program's own paths are.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + local + "\\baseNFe.db")) {
			// Old layout: a t_config version of 1 and a 15-digit last NSU of zeros.
			c.createStatement().executeUpdate("CREATE TABLE t_config (versao INTEGER, ultimoNSU VARCHAR(15))");
			c.createStatement().executeUpdate("INSERT INTO t_config VALUES (1, '000000000000000')");
			c.createStatement().executeUpdate("CREATE TABLE t_consulta_nfe_destinatario (chave VARCHAR(44), cnpj VARCHAR(18),"
					+ " nome VARCHAR(60), dt_emissao DATE, valor VARCHAR(20))");
			PreparedStatement ps = c.prepareStatement("INSERT INTO t_consulta_nfe_destinatario VALUES (?, ?, ?, ?, ?)");
			ps.setString(1, ANTIGA);
			ps.setString(2, "12.345.678/0001-95");
			ps.setString(3, "FORNECEDOR ALFA LTDA");
			// Stored as a SQL DATE; the export test below expects it back in dd/MM/yyyy form.
			ps.setDate(4, java.sql.Date.valueOf("2025-03-10"));
			ps.setString(5, "99.90");
			ps.executeUpdate();
		}
	}

	/**
	 * Runs first, while the window is still as main left it.
	 */
	@Test
	@Order(1)
	void abreAJanelaSoComArquivoDeParametros() throws Exception {
		assertEquals("Consultar/Transferir NF-e do SEFAZ", janela.getTitle());
		JTabbedPane abas = componentes(janela, JTabbedPane.class, t -> true).get(0);
		assertEquals(Arrays.asList("Consulta/Download", "Download Sem Certificado"), Arrays.asList(abas.getTitleAt(0), abas.getTitleAt(1)));

		// A second start without arguments must refuse to run with a message instead of opening a
		// window.
		Principal.main(new String[0]);
		esperaMensagem("Parametro incorreto!");
	}

	/**
	 * Same order as the next test, so JUnit may run the two in either order; neither depends on
	 * the other.
	 */
	@Test
	@Order(2)
	void baseAntigaVaiParaOMTEFAutoEViraBkp() throws Exception {
		// The old file is renamed to a backup named with the company CNPJ digits, and no
		// baseNFe.db remains.
		assertTrue(Files.exists(pasta.resolve("ERP\\Dados\\baseNFe11222333000181.bkp")));
		assertFalse(Files.exists(pasta.resolve("ERP\\Dados\\baseNFe.db")));
		// The export file must hold the old row's key, name, CNPJ, value, date in dd/MM/yyyy,
		// status 0 and the stored NSU.
		espera(() -> texto(pasta.resolve("MTEFAuto-NFe-1-11222333000181.txt"))
				.contains(ANTIGA + ";FORNECEDOR ALFA LTDA;12.345.678/0001-95;99.90;10/03/2025;0;000000000000000"));
	}

	@Test
	@Order(2)
	void atualizacaoDaBaseQueFalhaAvisaESeCompletaNaProximaAbertura() throws Exception {
		// A second data folder, so the failures below do not touch the window's database.
		String outra = pasta + "/Outra\\Dados";
		Path pastaNoLugarDaBase = Path.of(outra + "\\baseNFe11222333000181.db");
		// A directory where the database file should be makes SQLite fail to open it, and the
		// program must show that error.
		Files.createDirectory(pastaNoLugarDaBase);
		new DAOConsultaNFe(outra, cadastro(pasta, false)).atualizaVersao();
		esperaMensagem("SQLITE_CANTOPEN");
		Files.delete(pastaNoLugarDaBase);

		// With the old database in place, a company whose last argument points to semERP must
		// produce a message naming semERP\MTEFAuto.exe.
		criaBaseAntiga(outra);
		new DAOConsultaNFe(outra, new ModelCadastro("1", "11.222.333/0001-81", "", "SP", false, "", 1, 1, pasta + "/semERP"))
				.atualizaVersao();
		esperaMensagem("semERP\\MTEFAuto.exe");
		// Opening again with the real parameters completes the update and leaves the backup.
		new DAOConsultaNFe(outra, cadastro(pasta, false)).atualizaVersao();
		assertTrue(Files.exists(Path.of(outra + "\\baseNFe11222333000181.bkp")));
	}

	/**
	 * Offline mode reads only the local database, so these summaries are the rows it can show.
	 */
	@Test
	@Order(3)
	void consultaOfflineFiltraPorChaveEPeriodo() throws Exception {
		DAOConsultaNFe bancoDados = new DAOConsultaNFe(local(pasta), cadastro(pasta, false));
		bancoDados.gravaResumoXML(nota(ALFA, RequisicoesTest.diasAtras(10)), "0");
		bancoDados.gravaResumoXML(nota(ALFA_1235, RequisicoesTest.diasAtras(10)), "0"); // mesmo fornecedor e mês
		// BETA is 200 days old, past the 90-day download limit that estaForaPrazo checks.
		bancoDados.gravaResumoXML(nota(BETA, RequisicoesTest.diasAtras(200)), "0");
		JTextField pesquisa = componentes(janela, JSearchTextField.class, t -> true).get(0);
		List<JCalendar> datas = componentes(janela, JCalendar.class, t -> true);

		naEDT(() -> pesquisa.setText(ALFA));
		// The key search returns ALFA alone and not ALFA_1235, with the pending status.
		assertEquals(Arrays.asList(Arrays.asList(ALFA, "Pendente de manifestação")), consulta());

		// ao sair da data inicial, a final recebe o último dia do mês
		naEDT(() -> {
			pesquisa.setText("");
			datas.get(0).getInstancia().setText(RequisicoesTest.diasAtras(200));
			FocusEvent saida = new FocusEvent(datas.get(0).getInstancia(), FocusEvent.FOCUS_LOST);
			// setText does not move focus, so the focus-lost listeners are called by hand to run
			// the end-date rule.
			Arrays.stream(datas.get(0).getInstancia().getFocusListeners()).forEach(l -> l.focusLost(saida));
		});
		String fim = datas.get(1).getText();
		// Only the day may change: substring(2) keeps "/MM/yyyy", so the end date lies in the
		// start date's month and year.
		assertTrue(fim.matches("(28|29|30|31)" + RequisicoesTest.diasAtras(200).substring(2)), fim);
		// The period covers only the month 200 days back, so the 10-day-old notes drop out and
		// BETA shows as too old to download.
		assertEquals(Arrays.asList(Arrays.asList(BETA, "Fora do prazo para download")), consulta());
		// Clears both dates so later queries are not limited to that period.
		naEDT(() -> datas.forEach(JCalendar::LimpaCampo));
	}

	/**
	 * Adds fixed name, CNPJ, value and the given date to a note that SefazTest.nota creates with
	 * only the key.
	 */
	static RetornoConsultaDestinatario nota(String chave, String data) {
		RetornoConsultaDestinatario nota = SefazTest.nota(chave);
		nota.setNome("FORNECEDOR");
		nota.setCNPJ("12.345.678/0001-95");
		nota.setValor("R$ 10.00");
		nota.setDataEmissao(data);
		return nota;
	}

	/** Consulta, and the rows' key and Status */
	static List<List<Object>> consulta() throws Exception {
		// The count of dialogs before the click lets the wait notice a query that ends with a
		// message instead of rows.
		int antes = mensagens.size();
		naEDT(() -> botao(janela, "Consulta").doClick());
		espera(() -> tabela.getRowCount() > 0 || mensagens.size() > antes);
		// Waits for the Consulta button to be enabled again, which covers a table that already had
		// rows before the click.
		espera(() -> botao(janela, "Consulta").isEnabled());
		List<List<Object>> linhas = new ArrayList<List<Object>>();
		for (int i = 0; i < tabela.getRowCount(); i++) {
			// Column 1 holds the key and column 7 the Status.
			linhas.add(Arrays.asList(tabela.getValueAt(i, 1), tabela.getValueAt(i, 7)));
		}
		return linhas;
	}

	@Test
	@Order(4)
	void telaDoCertificadoCanceladaOuVazia() throws Exception {
		// The combo box with two items picks the source; Sefaz makes Consulta ask for the
		// certificate.
		naEDT(() -> componentes(janela, JComboBox.class, c -> c.getItemCount() == 2).get(0).setSelectedItem("Sefaz"));
		certificado = null;
		naEDT(() -> botao(janela, "Consulta").doClick());
		// With the dialog cancelled, the server log must show no distribution request.
		assertFalse(texto(pasta.resolve("sefaz.log")).contains("distribution"));

		// An empty path is confirmed, and the program must report missing parameters.
		certificado = "";
		naEDT(() -> botao(janela, "Consulta").doClick());
		esperaMensagem("Parâmetros não localizados");
		// Restores the real certificate for the tests that follow.
		certificado = pasta.resolve("certificado.pfx").toString();
	}

	@Test
	@Order(5)
	void consultaSefazEDownloadAtualizamOStatusDeCadaLinha() throws Exception {
		// The query goes to the server, and the NSU field must then show the last NSU returned,
		// zero-padded to 15 digits.
		List<List<Object>> linhas = consulta();
		assertEquals(Arrays.asList(ALFA, BETA), Arrays.asList(linhas.get(0).get(0), linhas.get(1).get(0)), mensagens.toString());
		assertEquals("000000000000002", componentes(janela, JTextField.class, t -> t.getText().startsWith("0000")).get(0).getText());

		naEDT(() -> {
			tabela.setValueAt(true, 0, 0);
			// Row 0 is marked with Ciência da Operação; row 1 is marked with no manifestation
			// chosen, so its download fails and the critics message appears.
			tabela.setValueAt("Ciência da Operação", 0, 6);
			tabela.setValueAt(true, 1, 0);
			botao(janela, "Download").doClick();
		});
		esperaMensagem("Houve críticas no download");
		espera(() -> botao(janela, "Consulta").isEnabled());
		assertEquals("Download realizado", tabela.getValueAt(0, 7));
		assertFalse("Download realizado".equals(tabela.getValueAt(1, 7)));
		// The export line carries status 1 and the value without "R$ ", as toStringExport strips
		// it, so "R$ 1500.00" becomes 1500.00.
		espera(() -> texto(pasta.resolve("MTEFAuto-NFe-1-11222333000181.txt")).contains(ALFA + ";FORNECEDOR ALFA LTDA;12.345.678/0001-95;1500.00;01/12/2026;1;"));
	}

	@Test
	@Order(6)
	void nenhumaLinhaMarcadaNaoBaixaECabecalhoMarcaTodas() throws Exception {
		// Back to offline mode, so the table shows what the local database holds after the earlier
		// tests.
		naEDT(() -> componentes(janela, JComboBox.class, c -> c.getItemCount() == 2).get(0).setSelectedItem("Offline"));
		assertEquals(4, consulta().size());
		naEDT(() -> botao(janela, "Download").doClick());
		esperaMensagem("Nenhuma nota selecionada");

		JTableHeader cabecalho = tabela.getTableHeader();
		Rectangle r = cabecalho.getHeaderRect(0);
		// A click inside the first header cell toggles the mark of every row.
		MouseEvent clique = new MouseEvent(cabecalho, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 5, r.y + 5, 1, false);
		naEDT(() -> cabecalho.dispatchEvent(clique));
		for (int i = 0; i < 4; i++) {
			assertEquals(true, tabela.getValueAt(i, 0));
		}
		// A second click clears the marks again.
		naEDT(() -> cabecalho.dispatchEvent(clique));
		assertEquals(false, tabela.getValueAt(2, 0));
	}

	@Test
	@Order(7)
	void imprimirAbreORelatorioComOStatus() throws Exception {
		naEDT(() -> botao(janela, "Imprimir").doClick());
		// The program writes XMLrelatorio.txt and opens it with a command that shows up in the
		// STUBS_LOG file.
		espera(() -> texto(Path.of(System.getenv("STUBS_LOG"))).contains("XMLrelatorio.txt"));
		String relatorio = texto(pasta.resolve("XMLrelatorio.txt"));
		assertTrue(relatorio.contains("Relação de XMLs de Entradas Download NF-e"));
		// The spacing follows the widths of RetornoConsultaDestinatario.toString: the 44-character
		// key is padded to 45 and then followed by one space, giving two spaces, and the
		// 18-character CNPJ padded to 20 plus one space gives three.
		assertTrue(relatorio.contains(ALFA + "  12.345.678/0001-95   FORNECEDOR ALFA LTDA"), relatorio);
		assertTrue(relatorio.contains("01/12/2026     Download realizado"), relatorio);

		naEDT(() -> botao(janela, "Limpar").doClick());
		// Limpar empties the table at once, on the event thread.
		assertEquals(0, tabela.getRowCount());
	}

}
