text 小孩：镇上有个宝箱，可是要400银币才能买到钥匙。
close
halt
