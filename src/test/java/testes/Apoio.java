/*
 * Shared helpers for the window and service tests: they prepare a working folder with
 * stubs/prepare, start the local SEFAZ server as a separate JVM, build a ModelCadastro from the
 * folder's parameter file, and run one daemon thread that answers each dialog the program opens.
 * All state is static and shared by every test class in the JVM: prepara sets certificado and
 * senha, which cadastro and the dialog thread both read, and mensagens collects each dialog's text
 * so espera and esperaMensagem can poll for it.
 */
package testes;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import interfaceGrafica.TelaParametrosDownload;
import model.ModelCadastro;

/** The stand-ins started as the README's start command does, and a user who answers the program's dialogs. */
public class Apoio {

	/**
	 * Resolved against the working directory when the class loads, so tests must run from the
	 * project root.
	 */
	static final Path STUBS = Paths.get("stubs").toAbsolutePath();
	/** messages of the dialogs answered so far */
	static final List<String> mensagens = Collections.synchronizedList(new ArrayList<String>());
	/** what the certificate dialog is answered with; null presses Cancelar */
	static volatile String certificado, senha;
	/**
	 * The single dialog-answering thread of the JVM; atendeDialogos starts it at most once.
	 */
	private static Thread atendente;

	/** a working folder made by stubs/prepare (CT-e when cte) */
	static Path prepara(boolean cte) throws Exception {
		// A fresh temporary folder per call, so each test class works on its own files.
		Path pasta = Files.createTempDirectory("nfe");
		// inheritIO shows the script's output in the test log.
		ProcessBuilder pb = new ProcessBuilder(STUBS + "/prepare", pasta.toString()).inheritIO();
		// The script gets CTE as the text "true" or "false".
		pb.environment().put("CTE", String.valueOf(cte));
		// A non-zero exit ends the test at once instead of letting later steps fail on a half-made
		// folder.
		if (pb.start().waitFor() != 0) {
			fail("stubs/prepare failed");
		}
		// Overwrites the shared values, so the last prepara call decides what later cadastro calls
		// and the dialog thread use.
		certificado = pasta.resolve("certificado.pfx").toString();
		senha = "123456";
		return pasta;
	}

	/** starts the SEFAZ stand-in on those documents, with that folder's server certificate, until the JVM ends */
	static void iniciaSefaz(Path pasta, Path documentos) throws Exception {
		// Merges standard output and error into this file; the readiness check below and tests
		// such as abriuNoPortal read it.
		Path log = pasta.resolve("sefaz.log");
		// Runs the server source file with the JDK that runs the tests, passing the documents
		// folder, the folder's sefaz.p12 keystore and its password.
		Process sefaz = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				STUBS + "/SefazStandIn.java", documentos.toString(), pasta.resolve("sefaz.p12").toString(), "changeit")
				.redirectErrorStream(true).redirectOutput(log.toFile()).start();
		// The hook stops the server and waits for it when the JVM ends, so no server outlives the
		// test run.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			sefaz.destroy();
			try {
				sefaz.waitFor();
			} catch (InterruptedException e) {
			}
		}));
		// Waits until the server logs that it is listening, or until it has exited.
		espera(() -> texto(log).contains("stand-in on") || !sefaz.isAlive());
		// If the server died, its log becomes the failure message.
		if (!sefaz.isAlive()) {
			fail(texto(log));
		}
	}

	/** the company of the folder's parameter file, as Principal.main reads it, for NF-e or CT-e */
	static ModelCadastro cadastro(Path pasta, boolean cte) throws Exception {
		List<String> l = Files.readAllLines(pasta.resolve("parametros.txt"));
		ModelCadastro cadastro = new ModelCadastro(l.get(0), l.get(1), l.get(2), l.get(3), cte,
				l.get(6), Integer.parseInt(l.get(7)), Integer.parseInt(l.get(8)), l.get(4).substring(0, l.get(4).lastIndexOf("\\")));
		// The certificate and password come from prepara, or from a test that changed the shared
		// values, not from the file.
		cadastro.setCertificado(certificado);
		cadastro.setSenha(senha);
		return cadastro;
	}

	/** the working folder of the parameter file's line 5 */
	static String local(Path pasta) {
		// The backslash is kept as written, so the string matches paths the program builds with
		// backslashes; on a file system that does not split on backslash, ERP\Dados is a single
		// folder name.
		return pasta + "/ERP\\Dados";
	}

	/**
	 * Gives an empty string for a missing file, so polls can start before the file exists.
	 */
	static String texto(Path arquivo) {
		try {
			// Checked I/O errors are rethrown unchecked, because a BooleanSupplier lambda cannot
			// throw them.
			return Files.exists(arquivo) ? new String(Files.readAllBytes(arquivo), StandardCharsets.UTF_8) : "";
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Polls the condition before each sleep, so a condition already true returns at once.
	 */
	static void espera(BooleanSupplier condicao) throws InterruptedException {
		// 300 tries of 100 ms give a limit of about 30 seconds.
		for (int i = 0; i < 300; i++) {
			if (condicao.getAsBoolean()) {
				return;
			}
			Thread.sleep(100);
		}
		// The failure lists the dialog texts seen so far, which usually show why the program
		// stopped.
		fail("timed out; dialogs so far: " + mensagens);
	}

	/** waits for a dialog whose message holds that text */
	static void esperaMensagem(String trecho) throws InterruptedException {
		// The list is locked while it is streamed, because a synchronized list only guards single
		// calls, and the dialog thread may add to it at the same moment.
		espera(() -> {
			synchronized (mensagens) {
				return mensagens.stream().anyMatch(m -> m.contains(trecho));
			}
		});
	}

	/**
	 * invokeAndWait blocks until r has run on the Swing event thread and wraps anything it throws;
	 * it must not be called from that thread.
	 */
	static void naEDT(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * The cast is unchecked, but isInstance has already checked each component.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Component> List<T> componentes(Container c, Class<T> tipo, Predicate<T> filtro) {
		List<T> achados = new ArrayList<T>();
		// Depth-first: a component comes before its own children, in getComponents order, so
		// get(0) on the result picks the first match in that order.
		for (Component filho : c.getComponents()) {
			if (tipo.isInstance(filho) && filtro.test((T) filho)) {
				achados.add((T) filho);
			}
			// Every Swing component is a Container, so the search reaches nested panels, scroll
			// panes and option panes.
			if (filho instanceof Container) {
				achados.addAll(componentes((Container) filho, tipo, filtro));
			}
		}
		return achados;
	}

	/**
	 * Matches the exact button text; if none matches, get(0) throws IndexOutOfBoundsException.
	 */
	static AbstractButton botao(Container c, String texto) {
		return componentes(c, AbstractButton.class, b -> texto.equals(b.getText())).get(0);
	}

	/** answers each dialog as a user would: the certificate dialog with certificado/senha, messages with Yes or OK */
	static synchronized void atendeDialogos() {
		// Several test classes call this in the same JVM; the synchronized check keeps a single
		// thread.
		if (atendente != null) {
			return;
		}
		// Every 200 ms it looks on the event thread for shown dialogs not handled yet and answers
		// each one once.
		atendente = new Thread(() -> {
			List<Window> atendidas = new ArrayList<Window>();
			while (true) {
				try {
					Thread.sleep(200);
					naEDT(() -> {
						for (Window w : Window.getWindows()) {
							// A dialog is added to atendidas before it is answered, so a dialog
							// that stays open, or that has no option pane, is not handled again.
							if (w instanceof JDialog && w.isShowing() && !atendidas.contains(w)) {
								atendidas.add(w);
								atende((JDialog) w);
							}
						}
					});
				} catch (Exception e) {
					// Any failure, an interrupt included, ends the thread for good.
					return;
				}
			}
		});
		// As a daemon the thread does not keep the JVM alive when the tests end.
		atendente.setDaemon(true);
		atendente.start();
	}

	private static void atende(JDialog dialogo) {
		// The certificate dialog: a null certificado presses Cancelar; otherwise the first plain
		// text field gets the path, the first password field gets senha, and Confirmar is pressed.
		if (dialogo instanceof TelaParametrosDownload) {
			if (certificado == null) {
				botao(dialogo, "Cancelar").doClick();
				return;
			}
			// JPasswordField extends JTextField, so it is excluded here to reach the path field.
			componentes(dialogo, JTextField.class, t -> !(t instanceof JPasswordField)).get(0).setText(certificado);
			componentes(dialogo, JPasswordField.class, t -> true).get(0).setText(senha);
			botao(dialogo, "Confirmar").doClick();
			return;
		}
		// Windows that are not option-pane dialogs are left alone.
		List<JOptionPane> painel = componentes(dialogo, JOptionPane.class, p -> true);
		// A dialog without an option pane gets no answer and is not recorded in mensagens.
		if (painel.isEmpty()) {
			return;
		}
		// String.valueOf also handles a message that is not a String.
		mensagens.add(String.valueOf(painel.get(0).getMessage()));
		// Prefers a Yes or Sim button, so confirmations go on; otherwise it presses the first
		// button found, such as OK.
		List<AbstractButton> sim = componentes(dialogo, AbstractButton.class,
				b -> b.getText().equals("Yes") || b.getText().equals("Sim"));
		(sim.isEmpty() ? componentes(dialogo, AbstractButton.class, b -> true).get(0) : sim.get(0)).doClick();
	}

}
