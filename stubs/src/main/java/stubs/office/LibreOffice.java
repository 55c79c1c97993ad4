// Stand-in for the PDF export of MS Office: converts a file to PDF with LibreOffice headless
// (soffice --convert-to pdf), with a user profile of its own for this program so that parallel programs don't clash.
package stubs.office;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

public final class LibreOffice
{
	private static Path profile;

	private LibreOffice()
	{
	}

	/** Writes in as PDF to out; one conversion at a time, as they share the profile. */
	public static synchronized void convertToPdf(File in, File out)
	{
		Path outDir = null;
		try
		{
			if (profile == null)
			{
				profile = Files.createTempDirectory("soffice-profile-");
				Path dir = profile;
				Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(dir)));
			}
			outDir = Files.createTempDirectory("soffice-out-");
			Process process = new ProcessBuilder("soffice", "--headless", "--norestore", "-env:UserInstallation=" + profile.toUri(),
				"--convert-to", "pdf", "--outdir", outDir.toString(), in.getAbsolutePath()).redirectErrorStream(true).start();
			process.getOutputStream().close();
			String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			process.waitFor();
			File[] pdfs = outDir.toFile().listFiles((dir, name) -> name.endsWith(".pdf"));
			if (pdfs == null || pdfs.length == 0) throw new RuntimeException("LibreOffice could not convert " + in + ": " + output.trim());
			Files.move(pdfs[0].toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException | InterruptedException e)
		{
			throw new RuntimeException("LibreOffice could not convert " + in + ": " + e, e);
		}
		finally
		{
			if (outDir != null) delete(outDir);
		}
	}

	private static void delete(Path dir)
	{
		try (Stream<Path> paths = Files.walk(dir))
		{
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		catch (IOException e)
		{
		}
	}
}
