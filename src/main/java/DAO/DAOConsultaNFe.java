/*
 * Reads and records electronic invoice summaries for one registered company, partly through its
 * per-CNPJ SQLite database and partly by launching MTEFAuto.exe from the company's radar
 * directory. Every launch passes its data as one #-separated argument. Methods that need an answer
 * wait for the process, parse the text file it writes, then delete that file. atualizaVersao
 * migrates a legacy database: it moves the old file to the per-CNPJ name, upgrades the schema by
 * stored version, exports the rows through the batch writer, and finally renames the database to a
 * backup.
 */
package DAO;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.swing.JOptionPane;

import model.ModelCadastro;
import model.ParametrosDownload;
import model.RetornoConsultaDestinatario;

public class DAOConsultaNFe {

	/**
	 * Static, so it is shared across instances; only getListaNFeAntigo assigns it, while the other
	 * database methods open their own local connections.
	 */
	static Connection connection;
	/**
	 * Directory holding the database and the exchange text files for this DAO.
	 */
	private String local;
	/**
	 * Supplies the CNPJ, company, radar directory and CTe flag used to build database names and
	 * tool arguments.
	 */
	private ModelCadastro cadastro;

	public DAOConsultaNFe(String local, ModelCadastro cadastro) {
		this.local = local;
		this.cadastro = cadastro;
	}

	/**
	 * Reads every legacy row, formatting dt_emissao as dd/MM/yyyy (a null date stays null) and
	 * copying manifesto as the situation code; atualizaVersao uses it to export old data.
	 */
	public List<RetornoConsultaDestinatario> getListaNFeAntigo()
			throws SQLException {
		List<RetornoConsultaDestinatario> listaNFe = new ArrayList<RetornoConsultaDestinatario>();
		ResultSet rs = null;
		Statement stmt = null;
		String sql = "";
		connection = new ConnectionFactory().getConnection(local,
				cadastro.getCnpjSemMascara());
		stmt = connection.createStatement();
		sql = "SELECT * FROM t_consulta_nfe_destinatario;";
		System.out.println(sql);
		rs = stmt.executeQuery(sql);
		while (rs.next()) {
			RetornoConsultaDestinatario consulta = new RetornoConsultaDestinatario();
			consulta.setChave(rs.getString("chave"));
			consulta.setCNPJ(rs.getString("cnpj"));
			consulta.setNome(rs.getString("nome"));
			java.sql.Date dt_emissao = rs.getDate("dt_emissao");
			Format formatter = new SimpleDateFormat("dd/MM/yyyy");
			String dataEmissão = dt_emissao == null ? null : formatter.format(dt_emissao);
			consulta.setDataEmissao(dataEmissão);
			consulta.setValor(rs.getString("valor"));
			consulta.setSituacaoManifesto(rs.getInt("manifesto"));
			listaNFe.add(consulta);
		}
		stmt.close();
		connection.close();

		return listaNFe;
	}

	/**
	 * Runs the tool in query mode, choosing -sefazCTe or -sefazNFe by the CTe flag; a null date is
	 * sent as "0", so company E, CNPJ 123, chave K and no dates give
	 * "#E#123#K#0#0#<radar>\MTNFe\Consulta.txt".
	 */
	public List<RetornoConsultaDestinatario> getListaNFe(
			ModelCadastro cadastro, String chave, java.util.Date data,
			java.util.Date dataFim) throws SQLException, IOException,
			InterruptedException {

		Format formatter = new SimpleDateFormat("dd/MM/yyyy");

		String nomeArquivo = cadastro.getDiretorioRadar()
				+ "\\MTNFe\\Consulta.txt";
		String[] arg;
		if (cadastro.isCTe()) {
			arg = new String[] {
					cadastro.getDiretorioRadar() + "\\MTEFAuto.exe",
					"-sefazCTe", "-consulta",
					"#" + cadastro.getEmpresa() + "#"
					+ cadastro.getCnpjSemMascara() + "#" + chave + "#"
					+ ((data == null) ? "0" : formatter.format(data)) + "#"
					+ ((dataFim == null) ? "0" : formatter.format(dataFim))
					+ "#" + nomeArquivo };
		} else {
			arg = new String[] {
					cadastro.getDiretorioRadar() + "\\MTEFAuto.exe",
					"-sefazNFe", "-consulta",
					"#" + cadastro.getEmpresa() + "#"
					+ cadastro.getCnpjSemMascara() + "#" + chave + "#"
					+ ((data == null) ? "0" : formatter.format(data)) + "#"
					+ ((dataFim == null) ? "0" : formatter.format(dataFim))
					+ "#" + nomeArquivo };
		}

		Process MTEFNFe = Runtime.getRuntime().exec(arg);
		

		// waitFor blocks until the tool exits, so Consulta.txt is complete before it is read.
		synchronized (MTEFNFe) {
			MTEFNFe.waitFor();

		}
		

		File arquivo = new File(nomeArquivo);
		List<RetornoConsultaDestinatario> listaNFe = new ArrayList<RetornoConsultaDestinatario>();
		RetornoConsultaDestinatario consulta = null;
		if (arquivo.exists()) {
			if (arquivo.canRead()) {
				// Tokens are split on ";" and consumed in groups of six: chave, nome, CNPJ, valor
				// (prefixed with "R$ "), emission date and an integer manifest code; a short group
				// makes next() or nextInt() throw, and finally still closes the scanner.
				Scanner scanner = new Scanner(new FileReader(arquivo))
						.useDelimiter(";");
				try {
					while (scanner.hasNext()) {
						consulta = new RetornoConsultaDestinatario();
						consulta.setChave(scanner.next());
						consulta.setNome(scanner.next());
						consulta.setCNPJ(scanner.next());
						consulta.setValor("R$ " + scanner.next());
						consulta.setDataEmissao(scanner.next());
						consulta.setSituacaoManifesto(scanner.nextInt());
						listaNFe.add(consulta);
					}
				} finally {
					scanner.close();
				}
			} else {
				// A missing or unreadable result file shows a warning dialog and the method
				// returns an empty list.
				JOptionPane.showMessageDialog(null,
						"arquivo não encontrado.", "Inconsistência",
						JOptionPane.WARNING_MESSAGE);
				System.out.println("O arquivo \"" + arquivo
						+ "\" não foi encontrado.");
			}
		} else {
			JOptionPane.showMessageDialog(null, "arquivo não encontrado.",
					"Inconsistência", JOptionPane.WARNING_MESSAGE);
			System.out.println("O arquivo \"" + arquivo
					+ "\" não foi encontrado.");
		}

		// The file is deleted in every case, so if a later run writes nothing this result cannot
		// be read again.
		arquivo.delete();

		return listaNFe;
	}

	/**
	 * Returns 0 when t_config has no non-null versao; otherwise returns the first column of the
	 * first t_config row.
	 */
	public int getVersao() throws SQLException {
		int versao = 0;
		ResultSet rs = null;
		Statement stmt = null;
		Connection connection = new ConnectionFactory().getConnection(local,
				cadastro.getCnpjSemMascara());
		stmt = connection.createStatement();
		rs = stmt.executeQuery("SELECT COUNT(versao) FROM t_config;");

		if (rs.getInt(1) != 0) {
			rs = stmt.executeQuery("SELECT * FROM t_config;");
			versao = rs.getInt(1);
		}
		stmt.close();
		connection.close();
		return versao;
	}

	/**
	 * Returns the second column of the first t_config row, the one holding ultimoNSU once the
	 * version-0 upgrade has added it.
	 */
	public String getUltimoNSUAntigo() throws SQLException {
		ResultSet rs = null;
		Statement stmt = null;
		Connection connection = new ConnectionFactory().getConnection(local,
				cadastro.getCnpjSemMascara());
		stmt = connection.createStatement();
		rs = stmt.executeQuery("SELECT * FROM t_config;");
		String ultimoNSU = rs.getString(2);
		stmt.close();
		connection.close();
		return ultimoNSU;
	}

	/**
	 * Appends each note's export line to lote.txt (existing content is kept), then launches
	 * -gravarLote with that file and the stored NSU without waiting for the process to finish.
	 */
	public void gravaResumoXML(List<RetornoConsultaDestinatario> listaConsulta)
			throws IOException, SQLException {

		String nomeArquivo = local + "\\lote.txt";

		BufferedWriter arqExp = new BufferedWriter(new FileWriter(nomeArquivo,
				true));

		for (RetornoConsultaDestinatario nota : listaConsulta) {
			arqExp.write(nota.toStringExport());
			arqExp.flush();
		}

		arqExp.close();

		Runtime.getRuntime().exec(new String[] {
				String.format("%s\\MTEFAuto.exe", cadastro.getDiretorioRadar()),
				"-sefazNFe", "-gravarLote",
				String.format("#%s#%s#%s#%s", cadastro.getEmpresa(),
						cadastro.getCnpjSemMascara(), nomeArquivo,
						getUltimoNSUAntigo()) });

	}

	/**
	 * Sends one note's fields plus the NSU as nine #-separated values in -gravar mode, choosing
	 * CTe or NFe by the flag, and waits for the tool to exit.
	 */
	public void gravaResumoXML(RetornoConsultaDestinatario consulta, String nsu)
			throws IOException, InterruptedException {
		Process MTEFNFe = null;
		if (cadastro.isCTe()) {
			MTEFNFe = Runtime
					.getRuntime()
					.exec(new String[] {
							String.format("%s\\MTEFAuto.exe",
									cadastro.getDiretorioRadar()),
							"-sefazCTe", "-gravar",
							String.format("#%s#%s#%s#%s#%s#%s#%s#%s#%s",
									cadastro.getEmpresa(),
									cadastro.getCnpjSemMascara(),
									consulta.getChave(), consulta.getNome(),
									consulta.getCNPJ(), consulta.getValor(),
									consulta.getDataEmissao(),
									consulta.getSituacaoManifesto(), nsu) });
		} else {
			MTEFNFe = Runtime
					.getRuntime()
					.exec(new String[] {
							String.format("%s\\MTEFAuto.exe",
									cadastro.getDiretorioRadar()),
							"-sefazNFe", "-gravar",
							String.format("#%s#%s#%s#%s#%s#%s#%s#%s#%s",
									cadastro.getEmpresa(),
									cadastro.getCnpjSemMascara(),
									consulta.getChave(), consulta.getNome(),
									consulta.getCNPJ(), consulta.getValor(),
									consulta.getDataEmissao(),
									consulta.getSituacaoManifesto(), nsu) });
		}

		synchronized (MTEFNFe) {
			MTEFNFe.waitFor();
		}
	}

	/**
	 * Does nothing unless one of the two database files exists; when renaming the legacy file
	 * fails, both files are left as they are and the per-CNPJ file, if any, is used.
	 */
	public void atualizaVersao() {
		File base = new File(local + "\\baseNFe" + cadastro.getCnpjSemMascara()
				+ ".db");
		File baseAntigo = new File(local + "\\baseNFe.db");

		if (base.exists() || baseAntigo.exists()) {
			if (baseAntigo.renameTo(base))
				baseAntigo.delete();
			try {
				// getVersao opens and closes its own connection before this upgrade connection is
				// opened.
				int atualizarApartir = getVersao();
				Statement stmt = null;
				Connection connection = new ConnectionFactory().getConnection(
						local, cadastro.getCnpjSemMascara());

				stmt = connection.createStatement();
				// With auto-commit off, the upgrade statements take effect together at commit().
				connection.setAutoCommit(false);

				// each version falls through to apply all later upgrades
				switch (atualizarApartir) {
				// Version 0 runs both cases, adding ultimoNSU filled with fifteen zeros and then
				// manifesto, and ends at versao 2; version 1 only adds manifesto; 2 or more
				// changes nothing.
				case 0:
					stmt.executeUpdate("ALTER TABLE t_config ADD ultimoNSU VARCHAR(15);");
					stmt.executeUpdate("UPDATE t_config SET ultimoNSU = \"000000000000000\";");
				case 1:
					stmt.executeUpdate("ALTER TABLE t_consulta_nfe_destinatario ADD manifesto boolean DEFAULT 0;");
					stmt.executeUpdate("UPDATE t_config SET versao = 2;");
				default:
					break;
				}
				connection.commit();

				stmt.close();
				connection.close();

				// The rows are read back after the commit and exported, and gravaResumoXML also
				// reads the NSU that the upgrade set.
				List<RetornoConsultaDestinatario> listaNotas = getListaNFeAntigo();

				gravaResumoXML(listaNotas);

				// Once the database becomes .bkp, neither checked file exists, so a later call
				// skips the migration.
				if (base.renameTo(new File(local + "\\baseNFe"
						+ cadastro.getCnpjSemMascara() + ".bkp")))
					base.delete();
				} catch (SQLException | IOException e) {
					// An SQL or I/O failure is printed and shown in an error dialog; every step
					// after the failing one is skipped.
					e.printStackTrace();
					JOptionPane.showMessageDialog(null, "Falha ao atualizar a base de dados: " + e.getMessage(),
							"Inconsistência", JOptionPane.ERROR_MESSAGE);
				}
		}
	}

	/**
	 * Maps each option to a code: Ciência or Confirmação gives 1, Desconhecimento 2 and Operação
	 * não Realizada 3, while other text keeps the note's current code. Then it appends the notes
	 * to loteNotas.txt and runs -gravarLote with NSU 0 without waiting.
	 */
	public void atualizaStatus(List<ParametrosDownload> listaNotas)
			throws IOException {
		

		String nomeArquivo = local + "\\loteNotas.txt";
		BufferedWriter arqExp = new BufferedWriter(new FileWriter(nomeArquivo,
				true));

		for (ParametrosDownload parametro : listaNotas) {
			if (parametro.getOpcaoManifestacao().equals("Ciência da Operação")
					|| parametro.getOpcaoManifestacao().equals(
							"Confirmação de Operação"))
				parametro.getNota().setSituacaoManifesto(1);
			else if (parametro.getOpcaoManifestacao().equals(
					"Desconhecimento de Operação"))
				parametro.getNota().setSituacaoManifesto(2);
			else if (parametro.getOpcaoManifestacao().equals(
					"Operação não Realizada"))
				parametro.getNota().setSituacaoManifesto(3);
			arqExp.write(parametro.getNota().toStringExport());
			arqExp.flush();
		}

		arqExp.close();

		Runtime.getRuntime().exec(new String[] {
				String.format("%s\\MTEFAuto.exe", cadastro.getDiretorioRadar()),
				"-sefazNFe", "-gravarLote",
				String.format("#%s#%s#%s#%d", cadastro.getEmpresa(),
						cadastro.getCnpjSemMascara(), nomeArquivo, 0) });

	}

	/**
	 * Asks the tool to write the last NSU to ultimoNSU.txt, waits for it to exit, and returns the
	 * file's first whitespace-separated token, or an empty string when the file is missing or
	 * unreadable.
	 */
	public String getUltimoNSU() throws IOException, InterruptedException {
		
		String nomeArquivo = local + "\\ultimoNSU.txt";
		
		Process MTEFNFe = null;
		
		if (cadastro.isCTe()) {
			MTEFNFe = Runtime.getRuntime().exec(new String[] {
					String.format("%s\\MTEFAuto.exe", cadastro.getDiretorioRadar()),
					"-sefazCTe", "-getNSU",
					String.format("#%s#%s#%s", cadastro.getEmpresa(),
							cadastro.getCnpjSemMascara(), nomeArquivo) });
		} else {
			MTEFNFe = Runtime.getRuntime().exec(new String[] {
					String.format("%s\\MTEFAuto.exe", cadastro.getDiretorioRadar()),
					"-sefazNFe", "-getNSU",
					String.format("#%s#%s#%s", cadastro.getEmpresa(),
							cadastro.getCnpjSemMascara(), nomeArquivo) });
		}
		synchronized (MTEFNFe) {
			MTEFNFe.waitFor();
			
		}

		File arquivo = new File(nomeArquivo);
		String nsu = "";
		if (arquivo.exists()){
			if (arquivo.canRead()){
				Scanner scanner = new Scanner(new FileReader(arquivo));
				nsu = scanner.next();
				scanner.close();
			}
		}

		// Deleting the file keeps a later call from returning this NSU when the tool writes no new
		// file.
		arquivo.delete();
		
		return nsu;

	}

}
