// Stand-in for Windows' kernel32 on Linux, ahead of jna-platform's Kernel32 on the tests' classpath
// (jna-platform binds it with stdcall, which JNA refuses on Linux). Only the calls that
// ProcessInspector makes: a handle carries the PID of the process that it was opened for, and holds
// nothing native to close.
package com.sun.jna.platform.win32;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

public interface Kernel32 {
    Kernel32 INSTANCE = new Kernel32() {
        public WinNT.HANDLE OpenProcess(int fdwAccess, boolean fInherit, int IDprocess) {
            return ProcessHandle.of(IDprocess).isPresent() ? new WinNT.HANDLE(new Pointer(IDprocess)) : null;
        }

        public boolean TerminateProcess(WinNT.HANDLE hProcess, int uExitCode) {
            return hProcess != null && ProcessHandle.of(Pointer.nativeValue(hProcess.getPointer()))
                    .map(ProcessHandle::destroyForcibly).orElse(false);
        }

        public boolean QueryFullProcessImageName(WinNT.HANDLE hProcess, int dwFlags, char[] lpExeName, IntByReference lpdwSize) {
            String path = hProcess == null ? "" : ProcessHandle.of(Pointer.nativeValue(hProcess.getPointer()))
                    .flatMap(process -> process.info().command()).orElse("");
            path.getChars(0, Math.min(path.length(), lpExeName.length), lpExeName, 0);
            lpdwSize.setValue(path.length());
            return !path.isEmpty();
        }

        public boolean CloseHandle(WinNT.HANDLE hObject) {
            return hObject != null;
        }
    };

    WinNT.HANDLE OpenProcess(int fdwAccess, boolean fInherit, int IDprocess);

    boolean TerminateProcess(WinNT.HANDLE hProcess, int uExitCode);

    boolean QueryFullProcessImageName(WinNT.HANDLE hProcess, int dwFlags, char[] lpExeName, IntByReference lpdwSize);

    boolean CloseHandle(WinNT.HANDLE hObject);
}
