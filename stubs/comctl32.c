/*
 * Stand-in for the Windows common controls library: the device selection dialog of
 * VciDeviceManager.SelectDeviceDialog initializes it first. There are no controls to set up.
 */
void InitCommonControls(void)
{
}
