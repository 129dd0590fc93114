/*
 * Turns a SidebarOverlayService and an integer kind into a Runnable, so one class can reach any of
 * thirty service tasks when posted. Kind 0 is the only case that calls outside
 * SidebarOverlayService: it runs SidePlusMediaNotificationListener.syncOverlayProgress with the
 * service. Kinds 1 to 28 call sidebarTaskOne through sidebarTaskTwentyEight, whose names spell out
 * their kind number. The default branch takes 29 and every unlisted value, so a wrong kind runs
 * sidebarTaskTwentyNine instead of failing.
 */
package com.brivotix.app;

/** Runs one of the service's posted tasks, picked by {@code kind}. */
public final class SidebarTaskRunner implements Runnable {
    /**
     * Set once at construction and read on every run, so an instance runs the same task each time
     * it is posted.
     */
    public final int kind;
    /**
     * The sole argument handed to whichever task runs.
     */
    public final SidebarOverlayService service;

    public SidebarTaskRunner(SidebarOverlayService sidebarOverlayService, int i) {
        this.kind = i;
        this.service = sidebarOverlayService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // A new task needs its own case before default, since any number left unlisted falls
        // through to sidebarTaskTwentyNine.
        switch (this.kind) {
            case 0:
                SidePlusMediaNotificationListener.syncOverlayProgress(this.service);
                break;
            case 1:
                SidebarOverlayService.sidebarTaskOne(this.service);
                break;
            case 2:
                SidebarOverlayService.sidebarTaskTwo(this.service);
                break;
            case 3:
                SidebarOverlayService.sidebarTaskThree(this.service);
                break;
            case 4:
                SidebarOverlayService.sidebarTaskFour(this.service);
                break;
            case 5:
                SidebarOverlayService.sidebarTaskFive(this.service);
                break;
            case 6:
                SidebarOverlayService.sidebarTaskSix(this.service);
                break;
            case 7:
                SidebarOverlayService.sidebarTaskSeven(this.service);
                break;
            case 8:
                SidebarOverlayService.sidebarTaskEight(this.service);
                break;
            case 9:
                SidebarOverlayService.sidebarTaskNine(this.service);
                break;
            case 10:
                SidebarOverlayService.sidebarTaskTen(this.service);
                break;
            case 11:
                SidebarOverlayService.sidebarTaskEleven(this.service);
                break;
            case 12:
                SidebarOverlayService.sidebarTaskTwelve(this.service);
                break;
            case 13:
                SidebarOverlayService.sidebarTaskThirteen(this.service);
                break;
            case 14:
                SidebarOverlayService.sidebarTaskFourteen(this.service);
                break;
            case 15:
                SidebarOverlayService.sidebarTaskFifteen(this.service);
                break;
            case 16:
                SidebarOverlayService.sidebarTaskSixteen(this.service);
                break;
            case 17:
                SidebarOverlayService.sidebarTaskSeventeen(this.service);
                break;
            case 18:
                SidebarOverlayService.sidebarTaskEighteen(this.service);
                break;
            case 19:
                SidebarOverlayService.sidebarTaskNineteen(this.service);
                break;
            case 20:
                SidebarOverlayService.sidebarTaskTwenty(this.service);
                break;
            case 21:
                SidebarOverlayService.sidebarTaskTwentyOne(this.service);
                break;
            case 22:
                SidebarOverlayService.sidebarTaskTwentyTwo(this.service);
                break;
            case 23:
                SidebarOverlayService.sidebarTaskTwentyThree(this.service);
                break;
            case 24:
                SidebarOverlayService.sidebarTaskTwentyFour(this.service);
                break;
            case 25:
                SidebarOverlayService.sidebarTaskTwentyFive(this.service);
                break;
            case 26:
                SidebarOverlayService.sidebarTaskTwentySix(this.service);
                break;
            case 27:
                SidebarOverlayService.sidebarTaskTwentySeven(this.service);
                break;
            case 28:
                SidebarOverlayService.sidebarTaskTwentyEight(this.service);
                break;
            // Reached by 29 and by any other value, for example -1 or 30.
            default:
                SidebarOverlayService.sidebarTaskTwentyNine(this.service);
                break;
        }
    }
}
