package org.example;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ProcessInspector {
    private static final Logger logger = Logger.getLogger(ProcessInspector.class.getName());

    // ID of the player, passed to the uploaders
    private static String playerID = "";

    private static final String NAME_DROIYAN_ONLINE_INIT = "DroiyanOnline.ini";

    private static final String KEY4Decryption = "<DECRYPTION_KEY>";

    // Suspicious process names loaded from the properties file
    public static List<String> SUSPICIOUS_PROCESS_NAME = new ArrayList<>();
    public static  String ANTI_SERVER = "127.0.0.1";
    public static String ANTI_SECRET;
    private static final String[] PRE_DEFINED_INDICATORS = {"\\BaseNamedObjects\\__ComCatalogCache__",
            "\\Sessions\\1\\BaseNamedObjects\\windows_shell_global_counters",
            "\\Sessions\\1\\BaseNamedObjects\\windows_ie_global_counters",
            "\\BaseNamedObjects\\RotHintTable",
            "C:\\Windows\\SysWOW64\\ieframe.dll",
            "x86_microsoft.windows.c..-controls.resources_6595b64144ccf1df_5.82",
            "x86_microsoft.windows.common-controls_6595b64144ccf1df_6.0"};

    // Test method for icon comparison
    public static void mainx(String[] args) {
        File img1 = new File("C:\\Users\\demo-user\\Desktop\\决战GEO辅助私服版v5.89\\output2\\WINDOWS_MAINICON.ico");
        boolean comparedResult = false;
        try {
            comparedResult = IconComparer.compareImages(img1, IconComparer.GEO_RGB_ARRAY);
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println(comparedResult);
    }

    public static void main (String [] args) {
        FileHandler fileHandler = null;
        try {
            fileHandler =  new FileHandler("atmclient.log", true);
            fileHandler.setFormatter(new SimpleFormatter());
            logger.addHandler(fileHandler);
            logger.info("ProcessInspector.jar Started ");
            // Display popup window for user information
            SwingUtilities.invokeLater(
                    () -> JOptionPane.showMessageDialog(null, "阿童木决战护航程序启动。", "阿童木反挂系统", JOptionPane.INFORMATION_MESSAGE));

            // Determine whether the client is running in virtual machine
            if(EncryptHelper.isVirtualMachine()){
                System.exit(0);
            }

            // Remove the temporary icon extractor
            File iconExtractorFile = new File(".\\starter\\iconsext.exe");
            if(iconExtractorFile.exists()) {
                iconExtractorFile.delete();
            }
            // Remove icon folder
            File iconsFolderFile = new File(".\\starter\\icons");
            if(iconsFolderFile.exists()) {
                // File.delete removes only an empty folder, so a non-empty icons folder stays in
                // place.
                iconsFolderFile.delete();
            }

            // Clean files in ifiles folder
            File folder = new File(".\\starter\\ifiles");
            // listFiles returns null when ifiles is missing, which is why the null check comes
            // first.
            File[] iconFiles = folder.listFiles();
            if (iconFiles != null) {
                for(File iconFile : iconFiles) {
                    iconFile.delete();
                }
            }
            // Remove backup folder
            File backupFile = new File(".\\starter\\backup");
            if (backupFile.exists()) {
                System.out.println("[DEBUGGING] .\\starter\\backup exists");
                deleteFolder(backupFile);
            }

            // Load properties
            loadProperties();
            logger.info("Loading properties file successful");

            // Check the server secret and the critical file .\\char\\54911000.spl
            playerID = args[0];
            File criticalFile = new File(".\\char\\54911000.spl");
            // Scanning starts only when the decrypted server equals the decrypted secret and the
            // critical file exists. Otherwise the expiry notice is shown and the program ends
            // without scanning.
            if(ProcessInspector.ANTI_SERVER.equals(ANTI_SECRET) && criticalFile.exists()){
                // Launch the Process Uploader
                ProcessUploader.triggerProcessUploader(ProcessInspector.ANTI_SERVER, playerID);
                startWGDetect();
            }else {
                // Anti-cheat service has expired
                SwingUtilities.invokeLater(
                        () -> JOptionPane.showMessageDialog(null, "阿童木空反挂过期，请联系游戏管理员。", "阿童木反外挂程序", JOptionPane.INFORMATION_MESSAGE));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Runs the detection every 2 minutes
    public static void startWGDetect() {
        // Run again every 2 min
        while (true) {
            ProcessInspector.identifyAndKill();
            try {
                // 2 * 60 * 1000 = 120000 ms, which is two minutes between scans.
                Thread.sleep(2 * 60 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // Extracts the icons of the executable and compares them with known cheat tool icons
    public static boolean checkForSuspectProcess(int processID, String exePath) {
        File executeFile = new File(exePath);
        // Warn when the path is neither an existing file nor an .exe
        if(!executeFile.exists() && !exePath.endsWith(".exe")) {
            SwingUtilities.invokeLater(
                    () -> JOptionPane.showMessageDialog(null, "阿童木反挂检测预警："+exePath+"(PID="+processID+")", "阿童木反挂系统", JOptionPane.INFORMATION_MESSAGE));
            logger.info("Executable File Path No File found: " + executeFile);
        }


        boolean isHit = false;
        try {
            // Extract the icons of the executable with testext
            Process process = Runtime.getRuntime().exec(new String[] {".\\starter\\testext.exe", "/save", exePath, ".\\starter\\ifiles", "-icons"});
            process.waitFor();
            process.getInputStream().close();

            // Check files .\\starter\\ifiles Folder
            File folder = new File(".\\starter\\ifiles");
            if (!folder.exists() || !folder.isDirectory()) {
                System.out.println("Invalid folder path.");
                return false;
            }
            File[] icons = folder.listFiles();
            if (icons == null || icons.length == 0) {
                System.out.println("No travel-related icons found.");
                return false;
            }
            for(File icon:icons) {
                // Use the icon file size to identify the tool
                long fileLength = icon.length();
                // Only these exact icon sizes in bytes lead to any further check, so an icon that
                // differs by even one byte is deleted without a hit. Adding a new tool means
                // adding its size both here and to the branch chain below.
                if(fileLength==356750 ||
                        fileLength==125190 ||
                        fileLength==2734 ||
                        fileLength==83966 ||
                        fileLength==99678) {
                    // Within the size branches, GEO, JingLing and Go decide the result by pixel
                    // comparison. E-Script and Wulai show the warning but leave isHit unchanged.
                    if(fileLength==356750) {
                        SwingUtilities.invokeLater(
                                () -> JOptionPane.showMessageDialog(null, "阿童木反挂检测预警："+exePath+"(PID="+processID+")", "阿童木反挂系统", JOptionPane.INFORMATION_MESSAGE));

                        // GEO
                        isHit |= IconComparer.compareImages(icon, IconComparer.GEO_RGB_ARRAY);
                        logger.info("Detected GEO, PID: " + processID + ", executablePath : " + exePath);
                    } else if(fileLength==125190) {
                        // JingLing ICO
                        SwingUtilities.invokeLater(
                                () -> JOptionPane.showMessageDialog(null, "阿童木反挂检测预警："+exePath+"(PID="+processID+")", "阿童木反挂系统", JOptionPane.INFORMATION_MESSAGE));

                        isHit |= IconComparer.compareImages(icon, IconComparer.JINGLING_RGB_ARRAY);
                        logger.info("Detected JINGLING, PID: " + processID + ", executablePath : " + exePath);
                    } else if(fileLength == 2734) {
                        // E-Script, no icon comparison
                        SwingUtilities.invokeLater(
                                () -> JOptionPane.showMessageDialog(null, "阿童木反挂检测预警："+exePath+"(PID="+processID+")", "阿童木反挂系统", JOptionPane.INFORMATION_MESSAGE));
                        logger.info("Detected E-Script, PID: " + processID + ", executablePath : " + exePath);
                    } else if(fileLength == 83966) {
                        // Wulai
                        SwingUtilities.invokeLater(
                                () -> JOptionPane.showMessageDialog(null, "阿童木反挂检测预警："+exePath+"(PID="+processID+")", "阿童木反挂系统", JOptionPane.INFORMATION_MESSAGE));
                        logger.info("Detected Wulai, PID: " + processID + ", executablePath : " + exePath);
                    } else {
                        // Go
                        if(!exePath.endsWith(".exe")) {
                            SwingUtilities.invokeLater(
                                    () -> JOptionPane.showMessageDialog(null, "阿童木反挂检测预警："+exePath+"(PID="+processID+")", "阿童木反挂系统", JOptionPane.INFORMATION_MESSAGE));

                            logger.info("Detected Go, PID: " + processID + ", executablePath : " + exePath);
                        }
                        // isHit stays true once any compared icon matches, whatever the order of
                        // the folder listing.
                        isHit |= IconComparer.compareImages(icon, IconComparer.GO_RGB_ARRAY);
                    }
                }
                // Each icon is deleted after it is checked, whether it matched or not. This keeps
                // ifiles empty for the next executable, so icons from one process are never
                // counted for another.
                icon.delete();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return isHit;
    }

    /**
     * This deletes depth-first, because a folder can only be deleted once it is empty. The return
     * value tells only whether the top-level entry was deleted.
     */
    private static boolean deleteFolder(File file) {
        // determine whether the file path is a folder
        if (file.isDirectory()) {
            // this is a folder, we should go deep to check files inside of the folder
            System.out.println("[DEBUGGING] Folder found - " + file.getAbsolutePath());
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {
                    // delete each file and subfolder in the folder
                    deleteFolder(f);
                }
            }
        }
        // delete the file or the now empty folder
        System.out.println("[DEBUGGING] File found, deleting - " + file.getAbsolutePath());
        return file.delete();
    }

    // Load the anti-cheat settings from safechecker.properties
    private static void loadProperties() {
        Properties mainProperties = new Properties();
        FileInputStream file = null;
        URL url = ProcessInspector.class.getProtectionDomain().getCodeSource().getLocation();
        String filePath = null;
        try {
            // URL paths escape spaces and non-ASCII characters, so the path is decoded before it
            // is used as a file name. If decoding throws, filePath stays null and the next line
            // throws NullPointerException.
            filePath = URLDecoder.decode(url.getPath(), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // When run from a jar, the code-source path ends in the jar name. Cutting after the last
        // '/' leaves its directory, so the properties file is looked up next to the jar. When run
        // from a class folder, the path is used as it is.
        if (filePath.endsWith(".jar"))// 从 jar 运行时，使用 jar 所在的目录
            filePath = filePath.substring(0, filePath.lastIndexOf("/") + 1);
        String path = filePath + "safechecker.properties";

        try {
            file = new FileInputStream(path);
            mainProperties.load(file);

            // Get Properties from local runtime properties file
            String processList = (String) mainProperties.get("anti.files");
            ANTI_SERVER = EncryptHelper.decrypt((String) mainProperties.get("anti.server"), KEY4Decryption); // Decrypt the server address
            ANTI_SECRET = EncryptHelper.decryptAntiKey((String) mainProperties.get("anti.secret"));// Decrypt the secret key
            EncryptHelper.decrypt(processList, KEY4Decryption);

            // Get Property and put it into list
            SUSPICIOUS_PROCESS_NAME.addAll(Arrays.asList(processList.split(",") ));

        } catch (Exception e) {
            e.printStackTrace();
            System.exit(0);
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Method to copy a file to a target folder
    public static void copyFileToFolder(String sourceFilePath, String targetFolderPath) {
        try {
            File sourceFile = new File(sourceFilePath);

            // Check source file
            if (sourceFile.exists() && sourceFile.isFile()) {
                // Create target folder
                File targetFolder = new File(targetFolderPath);
                if (!targetFolder.exists()) {
                    if (targetFolder.mkdirs()) {
                        System.out.println("Target folder created successfully.");
                    } else {
                        System.err.println("Failed to create the target folder.");
                        return;
                    }
                }

                // Get target file path
                String targetFilePath = targetFolderPath + File.separator + sourceFile.getName();

                FileInputStream sourceFileInputStream = new FileInputStream(sourceFile);
                FileOutputStream targetFileOutputStream = new FileOutputStream(targetFilePath);

                // The file is copied in 1 KB chunks, and only the bytes actually read are written.
                // If copying throws, the streams are left open.
                byte[] buffer = new byte[1024];
                int bytesRead;

                while ((bytesRead = sourceFileInputStream.read(buffer)) != -1) {
                    targetFileOutputStream.write(buffer, 0, bytesRead);
                }

                sourceFileInputStream.close();
                targetFileOutputStream.close();

                System.out.println("File copied successfully to: " + targetFilePath);
            } else {
                System.err.println("Source file does not exist or is not a regular file.");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Method to check if a line contains any of the indicators
    private static String findMatchedIndicator(String line, List<String> indicators) {
        // The first indicator found in the line is returned, so list order decides which one is
        // reported. null means none matched.
        for (String indicator : indicators) {
            if (line.contains(indicator)) {
                return indicator; // Return the matched indicator
            }
        }
        return null; // Return null if no indicator is matched
    }

    static void killProcess(int pid) {
        System.out.println("Enter killProcess...");
        // Open the process with terminate access
        Kernel32 kernel32 = Kernel32.INSTANCE;
        // The process is opened with terminate rights only.
        WinNT.HANDLE hProcess = kernel32.OpenProcess(WinNT.PROCESS_TERMINATE, false, pid);

        // Kill the process
        // The second argument is the exit code the terminated process will report.
        kernel32.TerminateProcess(hProcess, pid);
        kernel32.CloseHandle(hProcess);

        System.out.println("exit killProcess...");
    }

    static void killGo(int pid) {
        System.out.println("Enter killGo...");
        try {
            // taskkill /F forces termination by PID. An exit code of 0 means it succeeded.
            Process process = Runtime.getRuntime().exec("taskkill /F /PID " + pid);
            int exitCode = process.waitFor();
            process.getInputStream().close();
            System.out.println("Enter killGo... exitCode = " + exitCode);
            if (exitCode == 0) {
                System.out.println("Process with PID " + pid + " killed successfully.");
            } else {
                System.out.println("Failed to kill process with PID " + pid + ". Exit code: " + exitCode);
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    static String getExPath(int pid) {
        // Open the process with limited query access
        Kernel32 kernel32 = Kernel32.INSTANCE;
        WinNT.HANDLE hProcess = kernel32.OpenProcess(WinNT.PROCESS_QUERY_LIMITED_INFORMATION, false, pid);

        // Get the executable file path
        char[] buffer = new char[1024];
        IntByReference size = new IntByReference(buffer.length);
        // The size is passed in as the buffer capacity, and the call may change it, but the string
        // is built from the whole buffer.
        kernel32.QueryFullProcessImageName(hProcess, 0, buffer, size);
        kernel32.CloseHandle(hProcess);
        // The buffer is 1024 chars and starts zero-filled. trim() removes the trailing NUL
        // characters, because they are at or below the space character. A query that fails leaves
        // only NULs, which trim down to "", and the caller then skips that process.
        return new String(buffer).trim();
    }

    private static void writeFile(String fileName, String text) {
        // Append the text as a line to the file
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(fileName, true))) {
            writer.write(text);
            writer.newLine();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Main entrance to inspect all current running process in the OS
    public static int identifyAndKill() {
        try {
            Process proc = Runtime.getRuntime().exec("wmic process get processid, executablepath");
            // WMIC output is read as GB2312 so that Chinese characters in paths decode correctly.
            // With another charset, those paths would not match files on disk.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new BufferedInputStream(proc.getInputStream()), Charset.forName("GB2312")));
            String line;
            while ((line =bufferedReader.readLine()) != null) {
                // This skips blank lines and the header row, which contains the column name.
                if (line.trim().isEmpty() || line.contains("ExecutablePath")) {
                    continue;
                }


                // WMIC pads its columns with spaces, so the split uses runs of two or more spaces.
                // A single space inside a path such as "Program Files" then stays part of the
                // path. A row with only a PID gives one part, and a row with a path and a PID
                // gives two.
                String[] parts = line.trim().split("\\s{2,}");

                if(parts.length >= 1) {
                    int processID = 0;
                    String executionPath = "";
                    // Rows with three or more parts match neither branch. They keep PID 0 and an
                    // empty path, and the empty-path check below skips them.
                    if(parts.length == 2) {
                        executionPath = parts[0];
                        processID = Integer.parseInt(parts[1]);
                    } else if(parts.length == 1) {
                        processID = Integer.parseInt(parts[0]);
                        // Using another API to perform fetching executable path
                        executionPath = getExPath(processID);
                        System.out.println("[Fetch getExPath] PID: " + processID + ", Executable Path: " + executionPath);
                    }

                    System.out.println("PID: " + processID + ", Executable Path: " + executionPath);
                    // An empty path means the path could not be found, so there is nothing to pass
                    // to the icon extractor.
                    if("".equals(executionPath)) {
                        // Skip processes without a known executable path
                        continue;
                    }
                    // Skip common system and WeChat processes
                    if(!executionPath.endsWith("svchost.exe") && !executionPath.endsWith("conhost.exe") && !executionPath.endsWith("WeChatAppEx.exe")) {
                        System.out.println("(PID="+processID+"): " + executionPath );
                        boolean isSuspectProcess = checkForSuspectProcess(processID, executionPath);
                        if(isSuspectProcess) {
                            // Terminate the process via the Win32 API
                            killProcess(processID);
                            // Force-kill it with taskkill as well
                            killGo(processID);
                            // The file name joins the player ID and the current time in
                            // milliseconds, so it has the form "<playerID>-<millis>.png". Checks
                            // within the same player stay distinct.
                            String snapshot = playerID + "-" + System.currentTimeMillis() + ".png";
                            // Spring Uploader
                            SpringFileUploader.upload(ANTI_SERVER, snapshot,  playerID, "snapshot",true);
                            File snapshotFile = new File(snapshot);
                            // Remove the snapshot file after uploading
                            if(snapshotFile.exists()) {
                                snapshotFile.delete();
                            }

                            // Show a non-modal warning dialog
                            JOptionPane optionPane = new JOptionPane("阿童木反挂：检测到嫌疑程序，已发送到后台进一步分析", JOptionPane.WARNING_MESSAGE);
                            JDialog dialog = optionPane.createDialog("阿童木反挂程序");
                            dialog.setModal(false);
                            dialog.setVisible(true);
                            bufferedReader.close();
                            // Scanning stops at the first hit, so any other suspect process waits
                            // for the next cycle, two minutes later.
                            return 0;
                        }
                    } else {
                        System.out.println(executionPath + "(skipped)");
                    }
                }
            }
            bufferedReader.close();

            return 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    private static String createRemotePlayerIDFolder() {
        // 從 DroiyanOnline.ini 讀取 ID
        String playerID = getPlayerIDFromDroiyanOnlineInitFile();
        // When the ini file is missing or has no ID line, a random ID is used instead.
        if (playerID == null) {
            // 從 DroiyanOnline.ini 讀不到 ID 使用隨機生成的 ID
            playerID = getRandomPlayerID();
        }
        return playerID;
    }

    private static String getPlayerIDFromDroiyanOnlineInitFile() {
        try (BufferedReader br = new BufferedReader(new FileReader(NAME_DROIYAN_ONLINE_INIT))) {
            String line;
            // 逐行读取文件内容
            while ((line = br.readLine()) != null) {
                // 查找包含 "ID=" 的行，并返回 ID 值
                if (line.contains("ID=")) {
                    // Only the first line containing "ID=" is used, and the value is the text
                    // between the first and second '='. A line ending in "ID=" has no second part,
                    // so [1] throws.
                    return line.split("=")[1].trim();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 如果未找到 ID，返回 null
        return null;
    }

    public static String getRandomPlayerID() {
        // 定义随机字符串的长度
        int leftLimit = 97; // 'a'
        int rightLimit = 122; // 'z'
        int targetStringLength = 10;
        Random random = new Random();

        // 生成随机字符串
        return random.ints(leftLimit, rightLimit + 1)
                .limit(targetStringLength)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
                .toString();
    }

}
