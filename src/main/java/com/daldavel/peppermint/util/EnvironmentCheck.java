/*
 * Runs three shell probes in turn and turns their answers into a string of flags, one per probe,
 * which it stores in a shared field on Util for other code to read.
 */
package com.daldavel.peppermint.util;

import java.io.IOException;
import java.util.ArrayList;

class EnvironmentCheck implements Runnable
{
    // Runs three shell probes (BlueStacks process, mouse module, x86 CPU) and stores the results as a flag string
    public void run()
    {
        ArrayList<Boolean> results = new ArrayList<Boolean>();
        for(int i = 0; i < 3; i++)
        {
            try
            {
                String command = "";
                String[] markers = new String[1];
                switch(i)
                {
                // The default branch handles i == 0, the first probe.
                default:
                    command = "ps | grep bluestacks";
                    markers[0] = "com.bluestacks.home";
                    break;

                case 1:
                    command = "lsmod | grep mouse";
                    markers[0] = "mouse";
                    break;

                case 2:
                    command = "uname -m";
                    markers = new String[] {
                        "86", "amd"
                    };
                    break;
                }
                // Each probe adds one entry, true when the command output contains one of its
                // markers; the caught failures below add false, so the flags keep probe order.
                results.add(Util.outputContains(command, markers));
            }
            catch(IOException e)
            {
                results.add(false);
            }
            catch(InterruptedException e)
            {
                results.add(false);
            }
        }

        String flags = "";
        for(int j = 0; j < results.size(); j++)
            flags += Util.flagOf(results.get(j));

        Util.environmentFlags = flags;
    }
}
