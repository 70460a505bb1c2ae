/*
 * Builds and runs a Swing window that lists NF-e or CT-e documents, either read from a local
 * database ("Offline") or queried from SEFAZ, and lets the user select rows, choose a
 * manifestation and download the XMLs. main reads a nine-line parameter file into static state
 * (cadastro, local, bancoDados, arquivosBaixados), and the constructor and workers rely on that
 * state being set first. The Consulta and Download buttons each start a worker thread
 * (ExecutarConsulta or ExecutarDownload) that fills or updates the shared table model and the
 * listaConsulta list. Selection changes in the model feed back into habilitaBtnDownload, and
 * getStatus turns each result into the text of the Status column.
 */
package interfaceGrafica;

import DAO.DAOConsultaNFe;

import bussiness.CabecalhoJTableCheckBox;
import bussiness.JCalendar;
import bussiness.JSearchTextField;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.DefaultCellEditor;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.xml.bind.JAXBException;

import model.ModelCadastro;
import model.ParametrosDownload;
import model.RetornoConsultaDestinatario;

import webservices.ConsultaNFeDestinatario;
import webservices.ManifestoDownloadNFe;

public class Principal extends JFrame {
	/**
	 * Global keyboard hook, registered at the end of the constructor, that opens the help page for
	 * whichever tab is selected when F1 is pressed anywhere in the application.
	 */
	private class Dispatcher implements KeyEventDispatcher 
	{		
		/**
		 * Acts only on KEY_PRESSED, so one F1 press opens the help once rather than once each for
		 * press, type and release.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public boolean dispatchKeyEvent(KeyEvent e) 
		{
			final int LANCA_AJUDA = KeyEvent.VK_F1;
			
			if (e.getID() == KeyEvent.KEY_PRESSED)
			{
				int nKey = e.getKeyCode();
				if (nKey == LANCA_AJUDA)
				{
					try
					{
			        	// The tab index picks the command string built from the registry in the
			        	// constructor; tabs other than 0 and 1 fall through the switch and do
			        	// nothing.
			        	switch (tabbedPane.getSelectedIndex())
			        	{
			        		case ABA_CONSULTA_DOWNLOAD:
								Runtime.getRuntime().exec(sHelpConsultaDownload);
			        			break;

			        		case ABA_DOWNLOAD_SEM_CERTIFICADO:
			        			Runtime.getRuntime().exec(sHelpDownloadSemCertificado);
			        			break;
			        	}
					} 
					catch (IOException ex)
					{
						ex.printStackTrace();
					}
				}
			}

			// Returning false lets the focus manager keep delivering the event to the focused
			// component, so F1 is observed here without being swallowed.
			return false;
		}
	}
	
	/**
	 * Registry path tried first for the help directory; sKeyOld is the fallback used when this one
	 * yields null or an empty string.
	 */
	final private String sKey = "SOFTWARE\\WOW6432Node\\WK Sistemas"; 
	final private String sKeyOld = "SOFTWARE\\WK Sistemas"; 
	final private String sValueName = "Ajuda";
	final private String sHelpFile = "MTFiscal.chm";
	/**
	 * Full help commands, one per tab, assembled in the constructor; they stay null if the
	 * registry read throws.
	 */
	private String sHelpConsultaDownload;
	private String sHelpDownloadSemCertificado;
	/**
	 * Tab indexes in the order the tabs are added in the constructor; changing the addTab order
	 * requires changing these.
	 */
	private static final int ABA_CONSULTA_DOWNLOAD = 0;
	private static final int ABA_DOWNLOAD_SEM_CERTIFICADO = 1;
	
	private JPanel contentPane;
	private JTable table;

	private JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
	/**
	 * Single model instance shared by the table, the worker threads, the header checkbox listener
	 * and LimparTabela.
	 */
	private MyTableModel modelo = new MyTableModel();
	
	private JTextField tfCNPJ;
	private JTextField tfUltimoNsu;
	private JSearchTextField iconePesquisar = new JSearchTextField();
	
	private JButton btnLimpar = new JButton("Limpar");
	private JButton btnImprimir = new JButton("Imprimir");
	private JButton btnCancelar = new JButton("Cancelar");
	private JButton btnDownload = new JButton("Download");
	private JButton btnConsultar = new JButton("Consulta");

	private JCalendar calendarioInicio = new JCalendar();
	private JCalendar calendarioFim = new JCalendar();

	private JComboBox<?> cbLocalPesquisa;

	private JLabel lblUltimoNsu = new JLabel("Último NSU:");
	private JLabel lblRazaoSocial = new JLabel((String) null);
	private JLabel lblData = new JLabel("Data emissão:");
	private JLabel lblPesquisaPorChave = new JLabel("Chave:");
	private JLabel labelLetraA = new JLabel("à");
	private JProgressBar progressBar = new JProgressBar();
	
	/**
	 * Static because main fills them before the frame exists; the constructor dereferences
	 * cadastro and bancoDados, so a Principal built any other way would fail.
	 */
	private static DAOConsultaNFe bancoDados;
	private static ModelCadastro cadastro;
	private static String local = "";
	private static ArquivosBaixados arquivosBaixados;
	/**
	 * Holds only the most recently started worker; each Consulta or Download click replaces it.
	 */
	private Thread thread;
	
	/**
	 * Kept as fields so the Cancel button can reach the running SEFAZ query or download and call
	 * abortar on it.
	 */
	private ConsultaNFeDestinatario consulta;
	private List<RetornoConsultaDestinatario> listaConsulta = new ArrayList<RetornoConsultaDestinatario>();
	private ManifestoDownloadNFe download;
	
	/**
	 * Recreated on every VerificaParametros call, so certificate and password are asked for each
	 * time a SEFAZ action starts.
	 */
	private TelaParametrosDownload parametrosDownload;
	
	/**
	 * Launch the application.
	 * 
	 * @param args
	 */
	@SuppressWarnings("resource")
	public static void main(String[] args) {
		// The only argument is the path of a parameter file; without it the program shows an error
		// and exits before any window is built.
		if (args.length == 0) {
			JOptionPane.showMessageDialog(null, "Parametro incorreto!");
			return;
		}

		try {
			InputStream is = new FileInputStream(args[0]);
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String s = br.readLine();
			// Reads at most nine lines: the first before the loop, then up to eight more. If the
			// file has fewer lines, readLine returns null, the loop stops, and arg[8] is left
			// null.
			String[] arg = new String[9];
			int nContArg = 0;

			arg[nContArg] = s;
			nContArg++;

			while (s != null && nContArg < arg.length) {
				s = br.readLine();
				arg[nContArg] = s;
				nContArg++;
			}

			is.close();
			isr.close();
			br.close();
			System.out.println("Não Apagou arquivo de parametros!");

			// arg[8] being null means the file had fewer than nine lines, which is treated as
			// invalid input.
			if (arg.length != 9 || arg[8] == null) {
				JOptionPane.showMessageDialog(null, "Parametros incorretos!");
				return;
			}
			
			// arg[4] is the local path and must contain a backslash; the directory is everything
			// before the last one, e.g. "C:\\app\\data" gives "C:\\app". With no backslash,
			// substring(0, -1) throws, and that exception is not caught by the IOException
			// handler.
			local = arg[4];
			String diretorioRadar = local.substring(0, local.lastIndexOf("\\"));
			cadastro = new ModelCadastro(arg[0], arg[1], arg[2], arg[3], Boolean.parseBoolean(arg[5]),
					arg[6], Integer.parseInt(arg[7]), Integer.parseInt(arg[8]), diretorioRadar);
			// Tracks already downloaded keys in the download directory; getStatus and
			// ExecutarDownload both consult it.
			arquivosBaixados = new ArquivosBaixados(cadastro.getDownload());
		} catch (IOException e1) {
			e1.printStackTrace();
			JOptionPane.showMessageDialog(null, "Parametro incorreto!");
			return;
		}
		// Runs only after the parameter file is parsed, because the DAO is built from local and
		// cadastro.
		bancoDados = new DAOConsultaNFe(local, cadastro);
		bancoDados.atualizaVersao();		
			
		// Any exception while building the frame is only printed, so a failing constructor leaves
		// the program without a window.
		try {
			JFrame tela = new Principal();
			tela.setBackground(Color.WHITE);
			tela.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the frame.
	 */
	public Principal() {
		progressBar.setStringPainted(false);
		progressBar.setForeground(SystemColor.textHighlight);
		
		this.setBackground(Color.WHITE);
		// The CT-e flag from the parameter file selects the title here and, further on, keeps the
		// Download button disabled.
		if((cadastro.isCTe()))
		{
			setTitle("Consultar/Transferir CT-e do SEFAZ");
		}
		else
		{
			setTitle("Consultar/Transferir NF-e do SEFAZ");
		}
		setIconImage(Toolkit.getDefaultToolkit().getImage(Principal.class.getResource("/resource/logo.gif")));
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 1262, 585);

		JScrollPane scrollPane = new JScrollPane();
		
		table = new JTable(modelo);
		table.setFont(new Font("Tahoma", Font.PLAIN, 9));
		// Auto-resize is off, so the fixed widths set below apply and the scroll pane scrolls
		// horizontally when the columns are wider than the view.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		
		scrollPane.setViewportView(table);

		btnConsultar.setFont(new Font("Tahoma", Font.BOLD, 11));
		btnConsultar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				// SEFAZ queries need certificate data, so the parameter dialog runs first; the
				// offline database query starts without it.
				if (cbLocalPesquisa.getSelectedItem().equals("Sefaz")) {
					
					if (!VerificaParametros()) {
						return;
					}
				}
			
				// Both the result list and the rows are cleared before the worker starts, because
				// the SEFAZ branch of ExecutarConsulta appends to listaConsulta instead of
				// replacing it.
				listaConsulta.clear();
				((DefaultTableModel)table.getModel()).setNumRows(0);
				table.updateUI();
				LimparTabela();
				// The query runs off the event thread so the window stays responsive while the
				// progress bar is indeterminate.
				thread = new Thread(new ExecutarConsulta());
				thread.start();
			}
		});

		// Adiciona o checkbox de cabeçalho (MyItemListener) na 1ª coluna do JTable
		TableColumnModel modeloColuna = table.getColumnModel();
		// The header renderer receives MyItemListener, so toggling the header box selects or
		// clears every row.
		modeloColuna.getColumn(0).setHeaderRenderer(
				new CabecalhoJTableCheckBox(new MyItemListener()));

		DefaultTableCellRenderer esquerda = new DefaultTableCellRenderer();
		DefaultTableCellRenderer centralizado = new DefaultTableCellRenderer();
		DefaultTableCellRenderer direita = new DefaultTableCellRenderer();

		esquerda.setHorizontalAlignment(SwingConstants.LEFT);
		centralizado.setHorizontalAlignment(SwingConstants.CENTER);
		direita.setHorizontalAlignment(SwingConstants.RIGHT);

		TableColumn column = null;
		// Sets widths, disables resizing and chooses alignment for all nine columns: key and name
		// left, CNPJ and value right, date, manifestation and status centered.
		for (int i = 0; i <= 8; i++) {
			column = table.getColumnModel().getColumn(i);

			if (i == 0) {
				column.setPreferredWidth(55);
				column.setResizable(false);
			}

			if (i == 1) {
				column.setPreferredWidth(235);
				column.setResizable(false);
				table.getColumnModel()
						.getColumn(i).setCellRenderer(esquerda);
			}

			if (i == 2) {
				column.setPreferredWidth(300);
				column.setResizable(false);
				table.getColumnModel()
						.getColumn(i).setCellRenderer(esquerda);
			}
			
			if (i == 3) {
				column.setPreferredWidth(100);
				column.setResizable(false);
				table.getColumnModel().getColumn(i).setCellRenderer(direita);
			}

			if (i == 4) {
				column.setPreferredWidth(90);
				column.setResizable(false);
				table.getColumnModel().getColumn(i).setCellRenderer(direita);
			}

			if (i == 5) {
				column.setPreferredWidth(85);
				column.setResizable(false);
				table.getColumnModel()
						.getColumn(i).setCellRenderer(centralizado);
			}
			
			if (i == 6) {
				column.setPreferredWidth(190);
				column.setResizable(false);
				// The manifestation column edits through a combo box with these five choices; the
				// empty first entry means no manifestation, and the text chosen is later passed to
				// ParametrosDownload and compared in ExecutarDownload.
				String[] opcoes = new String[] {"", "Ciência da Operação", "Operação não Realizada", "Confirmação de Operação", "Desconhecimento de Operação"};
				table.getColumnModel()
				.getColumn(i).setCellEditor(new DefaultCellEditor(new JComboBox(opcoes)));
				table.getColumnModel()
				.getColumn(i).setCellRenderer(centralizado);
			}
			
			if (i == 7) {
				column.setPreferredWidth(130);
				column.setResizable(false);
				table.getColumnModel().getColumn(i).setCellRenderer(centralizado);
			}
			
			if (i == 8) {
				column.setPreferredWidth(35);
				column.setResizable(false);
			}

		}

		// The object is not stored, so whatever it adds to column 8 is done inside its
		// constructor, which receives the table, the column index and the CT-e flag.
		@SuppressWarnings("unused")
		BotaoColunaConsulta buttonColumn = new BotaoColunaConsulta(table,
				8, cadastro.isCTe());


		JLabel labelCNPJ = new JLabel("CNPJ:");
		JLabel lblConsulta = new JLabel("Consulta:");
		tfCNPJ = new JTextField();
		tfCNPJ.setText(null);
		// The CNPJ field is read-only and is filled from the parameter file further down.
		tfCNPJ.setEditable(false);

		tfUltimoNsu = new JTextField();
		tfUltimoNsu.setColumns(10);
		tfUltimoNsu.setEnabled(false);
		// Shows the last NSU saved in the database; a failure is reported but does not stop the
		// window from opening.
		try {
			tfUltimoNsu.setText(bancoDados.getUltimoNSU());
		} catch (IOException | InterruptedException e2) {
			JOptionPane.showMessageDialog(null, "Falha buscar último nsu.", "Falha",
					JOptionPane.INFORMATION_MESSAGE);	
			e2.printStackTrace();
		}
		lblConsulta.setFont(new Font("Tahoma", Font.PLAIN, 10));
		labelCNPJ.setFont(new Font("Tahoma", Font.PLAIN, 10));

		lblRazaoSocial.setFont(new Font("Tahoma", Font.BOLD, 13));

		labelLetraA.setFont(new Font("Tahoma", Font.PLAIN, 10));

		lblPesquisaPorChave.setFont(new Font("Tahoma", Font.PLAIN, 10));

		lblData.setFont(new Font("Tahoma", Font.PLAIN, 10));

		btnCancelar.setFont(new Font("Tahoma", Font.PLAIN, 10));
		btnDownload.setFont(new Font("Tahoma", Font.PLAIN, 10));
		lblUltimoNsu.setFont(new Font("Tahoma", Font.PLAIN, 10));

		// Inicia CAMPO com o valor do CNPJ da filial/matriz
		tfCNPJ.setText(cadastro.getCnpj());

		// Inicia RAZAO SOCIAL
		lblRazaoSocial.setText(cadastro.getFilial());

		iconePesquisar.setColumns(10);

		// Ao sair da data inicial, a data final recebe o último dia do mês
		calendarioInicio.getInstancia().addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent evt) {
				calendarioInicio.setValue();
				calendarioFim.setValue(calendarioInicio.getUltimoDiaMes());
			}
		});
		// Leaving the end date field lets the calendar component normalize whatever was typed.
		calendarioFim.getInstancia().addFocusListener(new FocusAdapter() {
			
			public void focusLost(FocusEvent evt) {
				
				calendarioFim.setValue();
			}
		});

		// "Offline" is the first item and so the initial selection; other code compares
		// getSelectedItem() with these exact strings.
		cbLocalPesquisa = new JComboBox<Object>(new String[] { "Offline", "Sefaz" });
		cbLocalPesquisa.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent arg0) {
				// A SEFAZ query ignores key and date filters, so those fields are cleared and
				// disabled; the search text itself is not cleared here.
				if (cbLocalPesquisa.getSelectedItem().equals("Sefaz")) {
					lblPesquisaPorChave.setEnabled(false);
					iconePesquisar.setEnabled(false);
					calendarioInicio.LimpaCampo();
					calendarioInicio.setEnabled(false);
					calendarioFim.setEnabled(false);
					calendarioFim.LimpaCampo();
					lblData.setEnabled(false);
					labelLetraA.setEnabled(false);
					lblUltimoNsu.setEnabled(true);
				} else if (cbLocalPesquisa.getSelectedItem().equals("Offline")) {
					lblPesquisaPorChave.setEnabled(true);
					iconePesquisar.setEnabled(true);
					calendarioInicio.setEnabled(true);
					calendarioFim.setEnabled(true);
					lblData.setEnabled(true);
					labelLetraA.setEnabled(true);
					lblUltimoNsu.setEnabled(false);
				}

			}
		});

		// Asks whichever operation is running to stop and then restores the controls; a field that
		// is still null is skipped.
		btnCancelar.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				JOptionPane.showMessageDialog(null, "teste para");
				if (download != null) {
					download.abortar();
				}
				if (consulta != null) {
					consulta.abortar();
				}
				finalizarProgressoIndeterminado();
			}
		});

		// Download requires the certificate dialog to be confirmed each time; the wait cursor is
		// set here and reset by ExecutarDownload on every exit path.
		btnDownload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				if (!VerificaParametros()) {
					return;
				}
				
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				
				thread = new Thread(new ExecutarDownload());
				thread.start();
				
				
			}
		});

		// Resets the screen to its state before a query: no rows, no filters, only Consulta
		// enabled.
		btnLimpar.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				listaConsulta.clear();
				((DefaultTableModel)table.getModel()).setNumRows(0);
				table.updateUI();
				LimparTabela();
				
				btnLimpar.setEnabled(false);
				btnConsultar.setEnabled(true);
				btnDownload.setEnabled(false);
				calendarioInicio.LimpaCampo();
				calendarioFim.LimpaCampo();
				iconePesquisar.setText("");
			}
		});
		btnLimpar.setToolTipText("Limpa dados da pesquisa");
		btnLimpar.setFont(new Font("Tahoma", Font.PLAIN, 11));
		// Clear starts disabled and is enabled by the query worker after results are shown.
		btnLimpar.setEnabled(false);

		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));

		tabbedPane.setBounds(5, 5, 762, 470);
		tabbedPane.setBorder(new EmptyBorder(0, 0, 0, 0));

		
		// Consulta/Download tab holding the filters, the table, the action buttons and the
		// progress bar.
		Panel panel = new Panel();
		panel.setBackground(SystemColor.menu);

		btnImprimir.setFont(new Font("Tahoma", Font.PLAIN, 11));
		btnImprimir.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					geraRelatorio();
				} catch (ParseException | IOException e1) {
					JOptionPane.showMessageDialog(null, "Falha ao emitir relatório", "Falha",
							JOptionPane.INFORMATION_MESSAGE);	
				e1.printStackTrace();
				}
			}
		});

		// The horizontal layout places the filter rows on top, then the table and the
		// right-aligned button row, with the progress bar spanning the full width.
		GroupLayout gl_panel = new GroupLayout(panel);
		gl_panel.setHorizontalGroup(gl_panel.createParallelGroup(Alignment.TRAILING).addGroup(
				gl_panel.createSequentialGroup().addContainerGap().addGroup(
						gl_panel.createParallelGroup(Alignment.LEADING).addComponent(labelCNPJ, GroupLayout.PREFERRED_SIZE, 28,
								GroupLayout.PREFERRED_SIZE).addComponent(lblPesquisaPorChave,
								GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE).addComponent(lblConsulta,
								GroupLayout.PREFERRED_SIZE, 43, GroupLayout.PREFERRED_SIZE)).addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(
								gl_panel.createParallelGroup(Alignment.LEADING)
										.addGroup(
												gl_panel.createSequentialGroup().addComponent(tfCNPJ, GroupLayout.PREFERRED_SIZE, 139,
																GroupLayout.PREFERRED_SIZE)
														.addPreferredGap(ComponentPlacement.RELATED).addComponent(lblRazaoSocial,
																GroupLayout.DEFAULT_SIZE, 900, Short.MAX_VALUE))
										.addGroup(
												gl_panel.createSequentialGroup().addGroup(
														gl_panel.createParallelGroup(Alignment.LEADING, false).addGroup(
																gl_panel.createSequentialGroup().addComponent(iconePesquisar,
																		GroupLayout.PREFERRED_SIZE, 343,
																		GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED)
																		.addComponent(lblUltimoNsu, GroupLayout.PREFERRED_SIZE,
																				60, GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(ComponentPlacement.RELATED)
																		.addComponent(tfUltimoNsu)).addGroup(
																gl_panel.createSequentialGroup().addComponent(cbLocalPesquisa,
																		GroupLayout.PREFERRED_SIZE, 67,
																		GroupLayout.PREFERRED_SIZE).addGap(65).addComponent(lblData,
																		GroupLayout.PREFERRED_SIZE, 67, GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(ComponentPlacement.RELATED).addComponent(
																				calendarioInicio,
																				GroupLayout.PREFERRED_SIZE, 86,
																				GroupLayout.PREFERRED_SIZE).addPreferredGap(
																				ComponentPlacement.RELATED).addComponent(labelLetraA)
																		.addPreferredGap(ComponentPlacement.RELATED).addComponent(
																				calendarioFim, GroupLayout.PREFERRED_SIZE, 86,
																				GroupLayout.PREFERRED_SIZE).addGap(80)
																		.addComponent(btnConsultar))).addGap(10))).addGap(141))
				.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 1241, Short.MAX_VALUE).addGroup(
						gl_panel.createSequentialGroup().addContainerGap(897, Short.MAX_VALUE).addComponent(btnImprimir)
								.addPreferredGap(ComponentPlacement.RELATED).addComponent(btnLimpar, GroupLayout.PREFERRED_SIZE, 67,
										GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(btnDownload)
								.addPreferredGap(ComponentPlacement.RELATED).addComponent(btnCancelar)
								.addGap(20))
				.addComponent(progressBar, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 1241, Short.MAX_VALUE));
		
		// The vertical layout stacks the same groups; the table is the only part that grows with
		// the window height.
		gl_panel
				.setVerticalGroup(gl_panel
						.createParallelGroup(Alignment.TRAILING)
						.addGroup(
								gl_panel.createSequentialGroup()
										.addGap(11)
										.addGroup(
												gl_panel.createParallelGroup(Alignment.LEADING)
														.addGroup(
																gl_panel.createParallelGroup(Alignment.BASELINE).addComponent(
																		tfCNPJ, GroupLayout.PREFERRED_SIZE, -1,
																		GroupLayout.PREFERRED_SIZE).addComponent(labelCNPJ))
														.addComponent(lblRazaoSocial, GroupLayout.PREFERRED_SIZE, 17,
																GroupLayout.PREFERRED_SIZE)).addGap(4)
										.addGroup(
												gl_panel.createParallelGroup(Alignment.BASELINE).addComponent(iconePesquisar,
														GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addComponent(
														lblPesquisaPorChave).addComponent(lblUltimoNsu).addComponent(tfUltimoNsu,
														GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(ComponentPlacement.RELATED).addGroup(
												gl_panel.createParallelGroup(Alignment.BASELINE).addComponent(lblConsulta)
														.addComponent(cbLocalPesquisa, GroupLayout.PREFERRED_SIZE, -1,
																GroupLayout.PREFERRED_SIZE).addComponent(btnConsultar).addComponent(
																calendarioFim, GroupLayout.PREFERRED_SIZE, -1,
																GroupLayout.PREFERRED_SIZE).addComponent(labelLetraA).addComponent(
																calendarioInicio, GroupLayout.PREFERRED_SIZE, -1,
																GroupLayout.PREFERRED_SIZE).addComponent(lblData)).addPreferredGap(
														ComponentPlacement.RELATED).addComponent(scrollPane, GroupLayout.DEFAULT_SIZE,
														349, Short.MAX_VALUE).addPreferredGap(ComponentPlacement.RELATED).addGroup(
														gl_panel.createParallelGroup(Alignment.BASELINE).addComponent(btnLimpar)
																.addComponent(btnDownload).addComponent(btnCancelar).addComponent(btnImprimir))
														.addGap(30))
										.addComponent(progressBar, GroupLayout.PREFERRED_SIZE, 20,
								GroupLayout.PREFERRED_SIZE));
		panel.setLayout(gl_panel);
		
		// Second tab for downloading without a certificate; it receives the same cadastro loaded
		// by main.
		TelaDownloadNfe abaDownloadNfe = new TelaDownloadNfe();
		
		tabbedPane.addTab("Consulta/Download", null, panel,null);
		tabbedPane.addTab("Download Sem Certificado", null, abaDownloadNfe,null);
		
		abaDownloadNfe.inicializaTela(cadastro);
		
		// The tabbed pane replaces the content pane, so contentPane is built but never shown.
		setContentPane(tabbedPane);
		
		// Inicializa arquivo de ajuda on-line (chave em HKEY_LOCAL_MACHINE)
		try
		{
			// The help directory is read from the registry key; a null or empty result falls back
			// to the older key path.
			String sPath = WinRegistry.readString(0x80000002, sKey, sValueName);
			
			if (sPath == null || sPath.isEmpty())
				sPath = WinRegistry.readString(0x80000002, sKeyOld, sValueName);
			
			// Both tab commands share the base "<help dir>\\<help file>" and differ only in the
			// topic path appended after "::".
			String sParam = "HH.exe ms-its:" + sPath + "\\" + sHelpFile; 
			
			sHelpConsultaDownload = sParam + " ::MTFiscal/Arquivo/Importar/XMLs/Download_NF-e/SEFAZ/Consultar_Transferir_NF-e_do_SEFAZ/Aba_Consulta_Download/Consulta_Download.htm";

			sHelpDownloadSemCertificado = sParam + " ::MTFiscal/Arquivo/Importar/XMLs/Download_NF-e/SEFAZ/Consultar_Transferir_NF-e_do_SEFAZ/Aba_Download_Sem_Certificado/Aba_Download_Sem_Certificado.htm";
		}
		catch(IllegalArgumentException | IllegalAccessException | InvocationTargetException ex)
		{
			ex.printStackTrace();
		}
		// Registered for the whole application rather than one component, so F1 works whichever
		// control has focus.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new Dispatcher());		
	}

	/**
	 * Writes a fixed-width text listing of listaConsulta to relatorio.txt under the download path,
	 * then opens it with an editor executable in the directory derived in main, passing company,
	 * user and section from cadastro.
	 */
	protected void geraRelatorio() throws ParseException, IOException {
		String nomeArquivo = cadastro.getDownload() + "relatorio.txt";
		String textoImpressao = (cadastro.getEmpresa() + "\n" + cadastro.getCnpj()+ "\t\t\t\t\t\t\t\t\t\t\t\t\t"+ "Emissão: "+ Rotinas.getTime("dd/MM/yyyy"));
		textoImpressao += "\n\n\t\t\t\t\t\t\t\tRelação de XMLs de Entradas Download NF-e\n";
		
		// Each header is left-justified and padded or cut to its width, e.g. "%-20.20s" turns
		// "CNPJ" into "CNPJ" plus 16 spaces, and a value longer than 20 characters keeps only its
		// first 20.
		textoImpressao += String.format("\n%-45.45s %-20.20s %-50.50s %-15.15s %-15.15s", "Chave NFe", "CNPJ", "Nome/Razão Social","Valor","Data emissão" );
		textoImpressao += "Status"; 
			
		// Each entry uses its own toString() followed by the same status text shown in the table,
		// so the report matches the Status column.
		for (RetornoConsultaDestinatario retorno : listaConsulta) { 
			textoImpressao += retorno.toString() + getStatus(retorno);		
		}
	    // Bytes are written in the platform default charset and the file is overwritten on every
	    // run.
	    FileOutputStream file = new FileOutputStream(new File(nomeArquivo));
	    file.write(textoImpressao.getBytes());
	    file.close();
	    Runtime.getRuntime().exec(cadastro.getDiretorioRadar() + "\\MTEditor.exe -f \"" + nomeArquivo + "\" -emp \"" + cadastro.getEmpresa() + "\" -usu " + cadastro.getUsuario() + " -nse " + cadastro.getSecao());		
	}
	
	
	/**
	 * Called at the start of each worker: enables only Cancel, locks the other inputs and starts
	 * the progress animation.
	 */
	private void iniciarProgressoIndeterminado() {
		btnCancelar.setEnabled(true);
		desabilitaBotoes();
		progressBar.setIndeterminate(true);
		
	}
	
	private void desabilitaBotoes() {
		table.setEnabled(false);
		tfUltimoNsu.setEnabled(false);
		tfCNPJ.setEnabled(false);
		btnLimpar.setEnabled(false);
		btnConsultar.setEnabled(false);
		btnDownload.setEnabled(false);
		iconePesquisar.setEnabled(false);
		calendarioInicio.setEnabled(false);
		calendarioFim.setEnabled(false);
		cbLocalPesquisa.setEnabled(false);
		lblUltimoNsu.setEnabled(false);
		lblRazaoSocial.setEnabled(false);
	}
	/**
	 * Counterpart of iniciarProgressoIndeterminado; it restores controls according to the current
	 * Consulta choice.
	 */
	private void finalizarProgressoIndeterminado() {
		btnCancelar.setEnabled(false);
		habilitaCampos(cbLocalPesquisa.getSelectedItem());
		progressBar.setIndeterminate(false);
		
	}

	/**
	 * Restores input state for the given search mode; Opcao must be "Sefaz" or "Offline", and any
	 * other value leaves the filter fields as set in the common part.
	 */
	private void habilitaCampos(Object Opcao) {
		table.setEnabled(true);
		tfCNPJ.setEnabled(true);
		btnLimpar.setEnabled(true);
		btnConsultar.setEnabled(true);
		// Download is re-enabled for any NF-e session whether or not rows are selected;
		// habilitaBtnDownload refines it on the next selection change.
		btnDownload.setEnabled(!cadastro.isCTe());
		calendarioInicio.setEnabled(true);
		calendarioFim.setEnabled(true);
		cbLocalPesquisa.setEnabled(true);
		lblRazaoSocial.setEnabled(true);
		if (Opcao.equals("Sefaz")) {
			iconePesquisar.setEnabled(false);
			lblUltimoNsu.setEnabled(true);
			calendarioInicio.setEnabled(false);
			calendarioFim.setEnabled(false); 
		} else if (Opcao.equals("Offline")) {
			iconePesquisar.setEnabled(true);
			lblUltimoNsu.setEnabled(false);
			calendarioInicio.setEnabled(true);
			calendarioFim.setEnabled(true);
		}
		
	}
	
	/**
	 * Worker for the Download button: collects checked rows, confirms rows still pending
	 * manifestation, calls the download service, then updates row status and the database.
	 */
	protected class ExecutarDownload implements Runnable {
		public void run() {
			iniciarProgressoIndeterminado();
			List<ParametrosDownload> listaChave = new ArrayList<>();
			// Counts selected rows whose Status is still pending, so the user can confirm before
			// any manifestation is sent.
			int qtdPendente = 0;
			// Starts at 0, which equals JOptionPane.YES_OPTION, so when no selected row is pending
			// no dialog is shown and the download proceeds.
			int continuar = 0;
			// Laço FOR que irá verificar todas as chaves setadas como TRUE para realizar o Download 
			for (int i = 0; i <= table.getRowCount() - 1; i++) {
				if (table.getValueAt(i, 0).equals(true)) {
					RetornoConsultaDestinatario nota = new RetornoConsultaDestinatario();
								
					nota.setChave((String) table.getValueAt(i, 1));
					nota.setNome((String) table.getValueAt(i, 2));
					nota.setCNPJ((String) table.getValueAt(i, 3));
					nota.setValor((String) table.getValueAt(i, 4));
					nota.setDataEmissao((String) table.getValueAt(i, 5));
					// The text chosen in the Manifestação column travels with the note; an
					// untouched row carries the empty string.
					ParametrosDownload parametrosDownload = new ParametrosDownload(nota, (String) table.getValueAt(i, 6));			
					listaChave.add(parametrosDownload);
					String status = (String) table.getValueAt(i, 7);
					if ("Pendente de manifestação".equals(status)) {
						qtdPendente++;
					}
			 }
			}

			// One pending row gets a singular message; two or more get a plural one with the
			// count, e.g. "Existem 3 documentos ...".
			if (qtdPendente == 1) {
				continuar = (JOptionPane.showConfirmDialog(null, "Documento sem manifestação do destinatário, deseja fazer o procedimento para este documento?", "MTFiscalNFe", JOptionPane.YES_NO_OPTION));
			}
			else if (qtdPendente > 1) {
				continuar = (JOptionPane.showConfirmDialog(null, "Existem " + qtdPendente +" documentos sem manifestação do destinatário, deseja fazer o procedimento para estes documentos?", "MTFiscalNFe", JOptionPane.YES_NO_OPTION));
			}

			// Answering No or closing the dialog cancels the whole batch, including rows that were
			// not pending.
			if (continuar != JOptionPane.YES_OPTION) {
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				finalizarProgressoIndeterminado();
				return;
			}

			// With nothing checked, the service is never created and only a warning is shown.
			if (!listaChave.isEmpty()) {
				download = new ManifestoDownloadNFe(cadastro, local);
				
				try {
					// True means the service finished without reported problems; false shows a
					// warning, but the status update below runs either way.
					if (download.fireDownloadNFe(listaChave, arquivosBaixados)) {
						JOptionPane.showMessageDialog(null, "Download realizado com sucesso",
								"Sucesso", JOptionPane.INFORMATION_MESSAGE);
						
		
					} else {
						JOptionPane.showMessageDialog(null, "Houve críticas no download",
								"Falha", JOptionPane.INFORMATION_MESSAGE);						
		
					}

				} catch (HeadlessException | IOException | JAXBException e1) {
					JOptionPane.showMessageDialog(null, "Falha ao gravar arquivo", "Falha",
							JOptionPane.INFORMATION_MESSAGE);
					e1.printStackTrace();
				}
				
				// Fim do Download
				for (int i = 0; i <= table.getRowCount() - 1; i++) {
					// Unchecking each row triggers MyTableModel.setValueAt, which calls
					// habilitaBtnDownload again.
					if (table.getValueAt(i, 0).equals(true)) {
						table.setValueAt(false, i, 0);
					}
					// Every row is rechecked, not only the selected ones: a key now present among
					// the downloaded files becomes "Download realizado", while a selected row that
					// was not downloaded shows its manifestation if it was one of the two
					// refusals.
					if (!arquivosBaixados.verificaChave((String) table.getValueAt(i, 1))) {
						
						for (ParametrosDownload parametro : listaChave)
						{
							if (parametro.getNota().getChave().equals(table.getValueAt(i, 1))) {
								if (parametro.getOpcaoManifestacao().equals("Desconhecimento de Operação")) {
									table.setValueAt("Desconhecimento de Operação", i, 7);
								} else if (parametro.getOpcaoManifestacao().equals("Operação não Realizada"))
									table.setValueAt("Operação não Realizada", i, 7);
							}
						}
					} else {
						table.setValueAt("Download realizado", i, 7);
					}
				}
				try {
					// Saves the outcome for the same list of notes that was sent to the download
					// service.
					bancoDados.atualizaStatus(listaChave);
				} catch (IOException e) {
					JOptionPane.showMessageDialog(null, "Falha ao atualizar status", "Falha",
							JOptionPane.INFORMATION_MESSAGE);
					e.printStackTrace();
				}
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

					

			} else {
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				JOptionPane.showMessageDialog(null,
						"Nenhuma nota selecionada", "Inconsistência",
						JOptionPane.WARNING_MESSAGE);
			}
			// Runs on every path that reaches the end, including after a failed download, so the
			// controls are always unlocked.
			finalizarProgressoIndeterminado();
		}
	}
	
	/**
	 * Worker for the Consulta button: fills the table from SEFAZ or from the local database,
	 * depending on the combo box.
	 */
	public class ExecutarConsulta implements Runnable {
		public void run() {
			try {
				iniciarProgressoIndeterminado();
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				// Caso a opção selecionada seja SEFAZ
				if (cbLocalPesquisa.getSelectedItem().equals("Sefaz")) {
					// Kept in the consulta field so Cancel can abort this request.
					consulta = new ConsultaNFeDestinatario(cadastro, local);
					// Results are appended; the button handler cleared the list just before
					// starting this thread.
					listaConsulta.addAll(consulta.getConsulta());

					// The query may advance the stored NSU, so the field is reloaded from the
					// database afterwards.
					tfUltimoNsu.setText(bancoDados.getUltimoNSU());
					if (listaConsulta.size() < 1) {
						JOptionPane.showMessageDialog(null,
								"Nenhum registro foi encontrado", "Aviso",
								JOptionPane.WARNING_MESSAGE);
					}
					// Every new row starts unchecked with an empty manifestation and the status
					// from getStatus.
					for (RetornoConsultaDestinatario retorno : listaConsulta) {
						modelo.addRow(new Object[] { false,
								retorno.getChave(), retorno.getNome(),
								retorno.getCNPJ(), retorno.getValor(), retorno.getDataEmissao(), "", getStatus(retorno),
								"" });
					}
					btnLimpar.setEnabled(true);
					
				} else {
					// An empty date field means no bound and passes null; text that cannot be
					// parsed is only printed and also leaves that bound null.
					DateFormat formater = new SimpleDateFormat("dd/MM/yyyy");
					Date data = null;
					Date dataFim = null;
					try {
						if (!calendarioInicio.getText().equals("")) {
							data = formater.parse(calendarioInicio.getText());
						}
						
						if (!calendarioFim.getText().equals("")) {
							dataFim = formater.parse(calendarioFim.getText());
						}
							
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// Unlike the SEFAZ branch, this replaces the list with the database result, so
					// the report prints exactly these rows.
					listaConsulta = bancoDados.getListaNFe(cadastro, iconePesquisar.getText(), data, dataFim);
					
					// With no results, the search text is cleared and the controls restored before
					// returning.
					if (listaConsulta.size() < 1) {
						setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						btnConsultar.setEnabled(true);
						iconePesquisar.setText("");
						JOptionPane.showMessageDialog(null,
								"Nenhum registro foi encontrado", "Aviso",
								JOptionPane.WARNING_MESSAGE);
						finalizarProgressoIndeterminado();
						return;
					}
					for (RetornoConsultaDestinatario consulta : listaConsulta) {
						modelo.addRow(new Object[] { false, consulta.getChave(), consulta.getNome(), consulta.getCNPJ(), consulta.getValor(), consulta.getDataEmissao(),
										"", getStatus(consulta), "" });
					}
					btnLimpar.setEnabled(true);
				}
				
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				finalizarProgressoIndeterminado();
			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(null,
						"Erro ao buscar informações.",
						"Inconsistência", JOptionPane.ERROR_MESSAGE);
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				finalizarProgressoIndeterminado();
			}
		}
	}
	

	/**
	 * Blanks every cell of the current rows; both shown callers first set the row count to 0, so
	 * the loops then run zero times.
	 */
	private void LimparTabela() {

		int linhas = 0;
		int colunas = 0;
		for (linhas = 0; linhas <= table.getRowCount() - 1; linhas++) {
			for (colunas = 0; colunas <= table.getColumnCount() - 1; colunas++) {
				table.setValueAt(null, linhas, colunas);
				modelo.setValueAt(null, linhas, colunas);
			}
		}
	}
	


	/**
	 * Table model with nine columns: selection checkbox, key, name, CNPJ, value, date,
	 * manifestation, status and a column for the row button; setValueAt also keeps the Download
	 * button in step with the selection.
	 */
	public class MyTableModel extends DefaultTableModel {

		private static final long serialVersionUID = 7174434987323042409L;

		public MyTableModel() {
			super(
					new String[] { "", "Chave NFe", "Nome/Razão Social", "CNPJ", "Valor R$", "Data Emissão", "Manifestação", "Status","" }, 0);
		}

		/**
		 * Reports Boolean for column 0 so the table draws a checkbox; columns not listed in the
		 * switch, such as column 1, use the default String.
		 */
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			Class<?> clazz = String.class;
			switch (columnIndex) {
			case 0:
				clazz = Boolean.class;
				break;
			case 2:
				clazz = String.class;
				break;
			case 3:
				clazz = String.class;
				break;
			case 4:
				clazz = String.class;
				break;
			case 5:
				clazz = String.class;
				break;
			case 6:
				clazz = String.class;
				break;
			case 7:
				clazz = Boolean.class;
				break;
			case 8:
				clazz = String.class;
				break;
			}

			return clazz;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// Only selection, manifestation and the button column accept edits; data and status
			// columns are read-only.
			if (column == 0 || column == 8 || column == 6) {// Coluna 0: checkbox; coluna 6: manifestação;
									// coluna 8: botão
				return true;
			}
			return false;

		}

		/**
		 * Stores values only for column 0 (when the value is a Boolean), column 7, and column 6;
		 * writes to any other column are ignored.
		 */
		@SuppressWarnings("rawtypes")
		@Override
		public void setValueAt(Object aValue, int row, int column) {
			if (aValue instanceof Boolean && column == 0) {
				Vector rowData = getDataVector().get(row);
				rowData.set(0, aValue);
				fireTableCellUpdated(row, column);
			} else if (column == 7) {
				Vector rowData = getDataVector().get(row);
				rowData.set(column, aValue);
				fireTableCellUpdated(row, column);
			} else if (column == 6) {
				for (int i = 0; i <= table.getRowCount() - 1; i++) {
					if (table.getValueAt(i, 0).equals(true)) {
						Vector rowData = getDataVector().get(i);
						rowData.set(column, aValue);
						fireTableCellUpdated(i, column);
					}
				}
			}
			
			// Runs after every write, including each row toggled by the header checkbox.
			habilitaBtnDownload();
		}
	}
	
	/**
	 * Enables Download only when at least one row is checked and the session is not CT-e.
	 */
	protected void habilitaBtnDownload() {
		List<String> listaChave = new ArrayList<String>();
		for (int i = 0; i <= table.getRowCount() - 1; i++) {
			if (table.getValueAt(i, 0).equals(true)) {
				listaChave.add((String) table.getValueAt(i, 1)) ;
			}
		}
		
		// CT-e sessions never get the Download button, whatever the selection.
		if (listaChave.isEmpty() || cadastro.isCTe()) {
			btnDownload.setEnabled(false);
		}
		else {
			btnDownload.setEnabled(true);
		}

	}

	/**
	 * Listener given to the header checkbox renderer; it sets every row's selection to the
	 * header's new state.
	 */
	class MyItemListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			Object source = e.getSource();
			// Events whose source is not a button are ignored, since only a checkbox header has a
			// selected state to copy.
			if (!(source instanceof AbstractButton))
				return;
			boolean checked = e.getStateChange() == ItemEvent.SELECTED;
			// Writes through the model so each row passes through MyTableModel.setValueAt and
			// fires an update.
			for (int i = 0; i < modelo.getRowCount(); i++) {
				modelo.setValueAt(checked, i, 0);
			}
		}
	}
	
	
	// Verifica parâmetros para autenticar conexão com a SEFAZ
	protected boolean VerificaParametros() {
		// Opens the certificate dialog for the session CNPJ and reads its result afterwards.
		parametrosDownload = new TelaParametrosDownload(cadastro.getCnpj());
		parametrosDownload.chamaTela();

		// If the user did not decline, the certificate and password entered are stored in the
		// shared cadastro, where the SEFAZ query and download objects are built from it.
		if (!parametrosDownload.getNaoConsultar()) {
			
			cadastro.setCertificado(parametrosDownload.getCertificado());
			cadastro.setSenha(parametrosDownload.getSenha());
			btnConsultar.setEnabled(false);
			
			// All three values must be non-empty; otherwise an error is shown and Consulta is
			// re-enabled.
			if (cadastro.getCnpj().isEmpty() || cadastro.getCertificado().isEmpty() || cadastro.getSenha().isEmpty()) {
				JOptionPane.showMessageDialog(null, "Parâmetros não localizados",
						"Inconsistência", JOptionPane.ERROR_MESSAGE);
				btnConsultar.setEnabled(true);
				return false;
			}

		} else {
			// Declining the dialog aborts the action without a message.
			return false;
		}	
		return true;
 	}
/**
 * Derives the Status text for one result, checking in this order: key already downloaded, then
 * Rotinas.estaForaPrazo with the emission date and 90, then manifestation codes 1, 2 and 3; any
 * other code means still pending. A downloaded note therefore shows "Download realizado" even when
 * it is also past that limit.
 */
private String getStatus(RetornoConsultaDestinatario consulta) throws ParseException {
	String status = "";
	// Verifica se a chave já foi baixada ou está fora do prazo 
	if (arquivosBaixados.verificaChave(consulta.getChave())) {
		status = "Download realizado";				
	}
	else if (Rotinas.estaForaPrazo(consulta.getDataEmissao(), 90)) {
		status = "Fora do prazo para download";
	}			
	// Verifica se a nota está manifestada
	else if (consulta.getSituacaoManifesto() == 1){
		// Code 1 means the note can be downloaded; 2 and 3 map to the two refusal texts that
		// ExecutarDownload also writes.
		status = "Disponível para download"; 
	} else if (consulta.getSituacaoManifesto() == 2){
		status = "Desconhecimento de Operação"; 
	} else if (consulta.getSituacaoManifesto() == 3){
		status = "Operação não Realizada"; 
	} else {
		// Exactly this text is counted by ExecutarDownload before asking for confirmation, so both
		// places must use the same string.
		status = "Pendente de manifestação";
	}
	return status;
}

}
